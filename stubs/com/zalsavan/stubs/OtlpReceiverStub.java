package com.zalsavan.stubs;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import io.opentelemetry.proto.collector.metrics.v1.ExportMetricsServiceRequest;
import io.opentelemetry.proto.collector.metrics.v1.ExportMetricsServiceResponse;
import io.opentelemetry.proto.collector.metrics.v1.MetricsServiceGrpc;
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceRequest;
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceResponse;
import io.opentelemetry.proto.collector.trace.v1.TraceServiceGrpc;
import io.opentelemetry.proto.common.v1.KeyValue;
import io.opentelemetry.proto.resource.v1.Resource;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for an OpenTelemetry collector's OTLP/gRPC receiver (the server behind
 * {@code OTEL_EXPORTER_OTLP_ENDPOINT}, port 4317 by default), which these machines don't have.
 *
 * <p>It listens on the loopback address, accepts the trace and metrics export calls, decodes each
 * request and prints one line per resource: the {@code service.name} and the span or metric names
 * it carried, e.g. {@code traces service=svc spans=[work]}. Tests read the same lines from
 * {@link #lines()}.
 *
 * <p>Run: {@code mvn -q test-compile exec:java -Dexec.mainClass=com.zalsavan.stubs.OtlpReceiverStub -Dexec.args=4317}
 */
public final class OtlpReceiverStub implements AutoCloseable {

    private final List<String> lines = new CopyOnWriteArrayList<>();
    private final PrintStream out;
    private final Server server;

    private OtlpReceiverStub(int port, PrintStream out) throws IOException {
        this.out = out;
        this.server = NettyServerBuilder
            .forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), port))
            .addService(new TraceServiceGrpc.TraceServiceImplBase() {
                @Override
                public void export(ExportTraceServiceRequest request,
                                   StreamObserver<ExportTraceServiceResponse> response) {
                    request.getResourceSpansList().forEach(rs -> record("traces", rs.getResource(),
                        rs.getScopeSpansList().stream()
                            .flatMap(ss -> ss.getSpansList().stream()).map(s -> s.getName()).toList()));
                    response.onNext(ExportTraceServiceResponse.getDefaultInstance());
                    response.onCompleted();
                }
            })
            .addService(new MetricsServiceGrpc.MetricsServiceImplBase() {
                @Override
                public void export(ExportMetricsServiceRequest request,
                                   StreamObserver<ExportMetricsServiceResponse> response) {
                    request.getResourceMetricsList().forEach(rm -> record("metrics", rm.getResource(),
                        rm.getScopeMetricsList().stream()
                            .flatMap(sm -> sm.getMetricsList().stream()).map(m -> m.getName()).toList()));
                    response.onNext(ExportMetricsServiceResponse.getDefaultInstance());
                    response.onCompleted();
                }
            })
            .build()
            .start();
    }

    /** Starts a receiver on the given loopback port (0 picks a free one), printing to {@code out}. */
    public static OtlpReceiverStub start(int port, PrintStream out) throws IOException {
        return new OtlpReceiverStub(port, out);
    }

    /** The port the receiver listens on. */
    public int port() {
        return server.getPort();
    }

    /** Every line printed so far, oldest first. */
    public List<String> lines() {
        return List.copyOf(lines);
    }

    @Override
    public void close() throws InterruptedException {
        server.shutdown().awaitTermination(5, TimeUnit.SECONDS);
    }

    private void record(String signal, Resource resource, List<String> names) {
        String service = resource.getAttributesList().stream()
            .filter(kv -> kv.getKey().equals("service.name"))
            .map(KeyValue::getValue).map(v -> v.getStringValue())
            .findFirst().orElse("?");
        String line = signal + " service=" + service + " "
            + (signal.equals("traces") ? "spans=" : "metrics=") + names;
        lines.add(line);
        out.println(line);
    }

    /** Runs the receiver on the port given as the first argument (4317 if none) until stopped. */
    public static void main(String[] args) throws Exception {
        OtlpReceiverStub receiver = start(args.length > 0 ? Integer.parseInt(args[0]) : 4317, System.out);
        System.out.println("OTLP/gRPC receiver listening on localhost:" + receiver.port());
        receiver.server.awaitTermination();
    }
}
