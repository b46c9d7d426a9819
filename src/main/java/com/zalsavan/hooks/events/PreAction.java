package com.zalsavan.hooks.events;

import com.zalsavan.enums.ActionType;

/**
 * An action about to run, handed to pre-action hooks (e.g. the cost budget gate) before dispatch.
 *
 * @param type       the kind of action (LLM call, tool call, ...)
 * @param tenantId   tenant the action runs for
 * @param agentId    agent performing the action
 * @param actionName name of the action, e.g. the tool or model called
 */
public record PreAction(ActionType type, String tenantId, String agentId, String actionName) {
}
