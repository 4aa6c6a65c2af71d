/*
 * Stand-in for the web scene editor (the API host's :9999 page that the app's setting.sceneEditorUrl points at): a
 * page for one place, opened with ?envKey=&sessionId=&appType=app&userKey=. It answers 401 without a valid session and
 * 403 for a place the session's account does not own; otherwise a page naming the place and its scene editor.
 */
package stubs;

public class SceneEditorPage {
    /** The path the page is served at; setting.sceneEditorUrl is the server's URL plus this. */
    public static final String PATH = "/scene-editor/";

    static void install(ApiServer api) {
        api.route("GET", PATH, true, c -> {
            ApiServer.Place place = api.findPlace(c.param("envKey"));
            if (place == null || place.owner != c.accountId) {
                return ApiServer.Reply.fail(403, "not your place").withStatus(403);
            }
            String title = "Scenes of " + escape(place.name);
            return ApiServer.Reply.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                    + "</title></head><body><h1>" + title + "</h1><p>Scene editor for the " + escape(c.param("appType"))
                    + " of user " + escape(c.param("userKey")) + ".</p></body></html>");
        });
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
