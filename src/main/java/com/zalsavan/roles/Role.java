package com.zalsavan.roles;

/**
 * A role an agent plays; the actions it offers are its methods. Security settings may be put on
 * the role's class with {@code @Security}.
 */
public interface Role {
}
