package app.response;

/**
 * What a ResourceFetcher hands back for a fetched resource.
 */
public interface ResourceResponse {
}
