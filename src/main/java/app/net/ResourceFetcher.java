/*
 * Contract for fetching URI resources with context and user agent, listing keys, and evicting by
 * URI.
 */
package app.net;

import java.net.URI;
import java.util.Set;

import app.request.RequestContext;

import app.response.ResourceResponse;

public interface ResourceFetcher {
    ResourceResponse fetch(URI uri, RequestContext context, String userAgent);
    Set<String> getKeys();
    void evict(URI uri);
}
