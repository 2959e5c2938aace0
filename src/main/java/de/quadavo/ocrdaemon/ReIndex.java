/*
 * Accepts re-index requests from Camel: reIndex reads the request fields from the message headers,
 * may hand credentials to ReIndexPolling, and appends an IdMap to ReIndexPolling's static queue.
 */
package de.quadavo.ocrdaemon;

import java.util.Map;
import java.util.logging.Level;

import org.apache.camel.Body;
import org.apache.camel.Headers;
import org.eclipse.jetty.server.Request;

public class ReIndex {
    /**
     * The body is not read; every value comes from the headers, with remoteAddr taken from the
     * Jetty request that Camel places under CamelHttpServletRequest.
     */
    public void reIndex(@Body byte[] body, @Headers Map<String,Object> headers) {
        // get id from headers
        String givenId = (headers.get("id") != null ? headers.get("id").toString() : null);

        // get bucket from headers
        String bucket = (headers.get("bucket") != null ? headers.get("bucket").toString() : null);
            
        // get tenantId from headers
        String tenantId = (headers.get("tenantId") != null ? headers.get("tenantId").toString() : null);

        // get username from headers
        String username = (headers.get("username") != null ? headers.get("username").toString() : null);

        // get password from headers
        String password = (headers.get("password") != null ? headers.get("password").toString() : null);

        // get remoteAddr from the servlet request
        String remoteAddr = (headers.get("CamelHttpServletRequest") != null ? 
            ((Request) 
                headers.get("CamelHttpServletRequest")).getRemoteAddr() :
                null
            );
            
        // get port from headers
        String remotePort = (headers.get("remotePort") != null ? headers.get("remotePort").toString() : null);
        
        // Credentials are stored only when at least one stored value is missing and both arrive
        // together, so this method never overwrites a complete pair.
        if ((ReIndexPolling.username == null || ReIndexPolling.password == null) && username != null && password != null) {
            ReIndexPolling.username = username;
            ReIndexPolling.password = password;
            OcrDaemon.LOGGER.log(Level.INFO, "Processing resumed.");
        }
        
        // The duplicate check below uses this map before remoteAddr is put into it; a request
        // lacking id, tenantId, remote address or remotePort is dropped without a log entry.
        IdMap idMap = new IdMap<>(headers);

        //Add to queue
        if (
            givenId != null &&
            tenantId != null &&
            remoteAddr != null && 
            remotePort != null && 
            !ReIndexPolling.queue.contains(idMap)
        )
        {
            idMap.put("remoteAddr", remoteAddr);
            ReIndexPolling.queue.add(idMap);
            OcrDaemon.LOGGER.log(Level.INFO, "Added to queue: "+ReIndexPolling.queue.size());
        }
    }
}
