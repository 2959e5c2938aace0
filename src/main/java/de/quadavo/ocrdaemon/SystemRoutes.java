/*
 * Sets up an HTTP endpoint on Jetty, listening on all interfaces at port 55555, with five PUT
 * routes, each handing the exchange to the bean method of the same name. The constructor that
 * takes a context binds an AllHeaders instance in the JNDI registry. The REST configuration names
 * that instance as its header filter strategy, so the reference resolves only when that binding
 * exists.
 */
package de.quadavo.ocrdaemon;

import org.apache.camel.CamelContext;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.JndiRegistry;

/**
 * SystemRoutes
 */
public class SystemRoutes extends RouteBuilder {
    String timeout = "?timeout=0";

    /**
     * Default Constructor
     */
    public SystemRoutes() {
    }

    /**
     * Constructor
     *
     * @param context Camel context whose registry receives the header filter strategy
     */
    public SystemRoutes(CamelContext context) {
        super(context);

        JndiRegistry registry = context.getRegistry(JndiRegistry.class);
        // This name must match the one after '#' in the endpoint property set in configure.
        registry.bind("java:global/OcrDaemon/AllHeaders", new AllHeaders());
    }

    @Override
    public void configure() {
        restConfiguration()
                .component("jetty")
                .host("0.0.0.0")
                .port(55555)
                .endpointProperty("headerFilterStrategy", "#java:global/OcrDaemon/AllHeaders");

        // Every route accepts only the PUT method; each builds its own bean instance.
        from("rest://put:/enhancement" + timeout)
                .routeId("enhancement")
                .bean(new Enhancement(), "enhancement");

        from("rest://put:/conversion" + timeout)
                .routeId("conversion")
                .bean(new Conversion(), "conversion");

        from("rest://put:/detection" + timeout)
                .routeId("detection")
                .bean(new Detection(), "detection");

        from("rest://put:/extraction" + timeout)
                .routeId("extraction")
                .bean(new Extraction(), "extraction");

        from("rest://put:/reIndex" + timeout)
                .routeId("reIndex")
                .bean(new ReIndex(), "reIndex");
    }
}
