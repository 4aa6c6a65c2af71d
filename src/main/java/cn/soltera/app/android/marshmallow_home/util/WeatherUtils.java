package cn.soltera.app.android.marshmallow_home.util;

import com.blankj.utilcode.util.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lczmlc.marshmallow_home.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

public class WeatherUtils {

    /**
     * The place the weather is shown for; StorageUtil keeps it as JSON. code is the city's code
     * at the weather service.
     */
    public static class Location {
        private String city;
        private String code;

        public String getCity() {
            return city;
        }
    }

    public static class Province {
        private String name;
        private List<Location> cities;

        public String getName() {
            return name;
        }

        public List<Location> getCities() {
            return cities;
        }
    }

    /** The current weather as the weather service reports it. */
    public static class Forecast {
        private String weather;
        private String temp;

        public String getWeather() {
            return weather;
        }

        public String getTemp() {
            return temp;
        }
    }

    public interface Callback {
        void onWeatherSuccess(Location location, Forecast forecast);

        void onWeatherFail(Location location);
    }

    /**
     * The place the user chose for the weather; null before a choice.
     */
    public static Location getLocation() {
        return StorageUtil.getLocation();
    }

    /**
     * Asks the weather service for the chosen place's current weather; the callback runs on the
     * main thread. Without a chosen place, the place is the city the IP lookup gives for the
     * phone's address, when the city list has it. Without a place, or without an answer, it fails.
     */
    public void getWeather(Callback callback) {
        Location location = getLocation();
        if (location != null) {
            getWeather(location, callback);
            return;
        }
        fetch(ApiUrls.getIpLocationUrl(), HttpRequest.TYPE_JSON, response -> {
            Location found = findCity(((JSONObject) response).optString("city"));
            if (found == null) {
                callback.onWeatherFail(null);
            } else {
                getWeather(found, callback);
            }
        }, () -> callback.onWeatherFail(null));
    }

    private void getWeather(Location location, Callback callback) {
        fetch(ApiUrls.getWeatherUrl(location.code), HttpRequest.TYPE_TEXT, response -> {
            // The reply is a script: var dataSK={...}
            String text = (String) response;
            Forecast forecast = null;
            try {
                forecast = new Gson().fromJson(text.substring(text.indexOf('{')), Forecast.class);
            } catch (RuntimeException e) {
                // not the expected reply
            }
            if (forecast == null || forecast.weather == null) {
                callback.onWeatherFail(location);
            } else {
                callback.onWeatherSuccess(location, forecast);
            }
        }, () -> callback.onWeatherFail(location));
    }

    /** The city of the list with this name; null when the list has none. */
    private static Location findCity(String name) {
        for (Province province : getProvinces()) {
            for (Location city : province.getCities()) {
                if (city.getCity().equalsIgnoreCase(name)) {
                    return city;
                }
            }
        }
        return null;
    }

    private static void fetch(String url, int type, Consumer<Object> success, Runnable failure) {
        new HttpRequest(new HttpRequest.HttpCallback() {
            @Override
            public boolean onHttpPrepare(HttpRequest.HttpResult result) {
                return true;
            }

            @Override
            public boolean onHttpSuccess(HttpRequest.HttpResult result, Object response) {
                success.accept(response);
                return true;
            }

            @Override
            public boolean onHttpFailure(HttpRequest.HttpResult result, Exception exception) {
                failure.run();
                return true;
            }

            @Override
            public boolean onHttpResponse(HttpRequest.HttpResult result, byte[] responseBytes, long loadedBytes,
                                          long totalBytes, boolean isCompleted) {
                return true;
            }
        }).getBytes(url, 0, type);
    }

    private static List<Province> provinces;

    /**
     * The provinces and their cities that the weather can be shown for, from res/raw/weather_cities.
     */
    public static synchronized List<Province> getProvinces() {
        if (provinces == null) {
            try (InputStreamReader reader = new InputStreamReader(
                    Utils.getApp().getResources().openRawResource(R.raw.weather_cities), StandardCharsets.UTF_8)) {
                provinces = new Gson().fromJson(reader,
                        new TypeToken<List<Province>>() {
                        }.getType());
            } catch (IOException e) {
                // only closing can throw here; the list is already read
            }
        }
        return provinces;
    }
}
