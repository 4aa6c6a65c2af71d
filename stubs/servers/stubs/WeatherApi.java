/*
 * Stand-in routes of the HTTP stand-in for the two outside services the home page asks (setting.weatherUrl and
 * setting.ipApiUrl point here): the weather service's current weather of a city, GET /sk_2d/<city code>.html, a
 * script "var dataSK={...}" with the city's code, weather and temperature (a city whose weather is not known here
 * answers 404), and the IP lookup of the caller's own address, GET /json/, {status, city, query}. The caller comes
 * from loopback, so its city is the one of the address its network is seen under (locate); without one the lookup
 * fails as for a reserved address. Every answer is computed from that state.
 */
package stubs;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class WeatherApi {
    private static final Map<ApiServer, WeatherApi> OF = new WeakHashMap<>();

    private final ApiServer api;
    private String publicIp;
    private String city;

    private WeatherApi(ApiServer api) {
        this.api = api;
    }

    static void install(ApiServer api) {
        WeatherApi w = new WeatherApi(api);
        synchronized (OF) {
            OF.put(api, w);
        }
        api.route("GET", "/json/", false, c -> {
            Map<String, Object> m = new LinkedHashMap<>();
            synchronized (w) {
                m.put("status", w.city == null ? "fail" : "success");
                if (w.city == null) {
                    m.put("message", "reserved range");
                } else {
                    m.put("city", w.city);
                }
                m.put("query", w.city == null ? c.ip : w.publicIp);
            }
            return ApiServer.Reply.json(m);
        });
    }

    /** This part of the HTTP stand-in api. */
    public static WeatherApi of(ApiServer api) {
        synchronized (OF) {
            return OF.get(api);
        }
    }

    /** The address the caller's network is seen under, and the city the lookup gives for it. */
    public synchronized void locate(String ip, String city) {
        this.publicIp = ip;
        this.city = city;
    }

    /** The current weather of the city with this code, as the weather service reports it. */
    public void setWeather(String code, String weather, String temp) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("city", code);
        m.put("weather", weather);
        m.put("temp", temp);
        String script = "var dataSK=" + new String(ApiServer.Reply.json(m).body, StandardCharsets.UTF_8);
        api.route("GET", "/sk_2d/" + code + ".html", false, c -> ApiServer.Reply.html(script));
    }
}
