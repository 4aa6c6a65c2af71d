package app.request;

/**
 * What a ResourceFetcher is told about the request that wants the resource.
 */
public interface RequestContext {
}
