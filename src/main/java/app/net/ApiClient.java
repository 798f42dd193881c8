package app.net;

import net.ellazo.ContentApi;
import net.ellazo.FirmwareApi;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiClient {
    /**
     * One builder is shared by both services, so its settings apply to every request.
     */
    public static final OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

    /** The one server setting: a system property such as "http://127.0.0.1:8080"; unset or empty keeps the hosts in the code. */
    public static final String SERVER = "missyou.server";

    public static Retrofit apiRetrofit;
    public static ContentApi apiService;

    public static Retrofit packageRetrofit;
    public static FirmwareApi packageService;

    static {
        // The BASIC level (request and status lines only, no headers or bodies) is set before the
        // object is added to the shared builder.
        HttpLoggingInterceptor log = new HttpLoggingInterceptor();
        log.setLevel(HttpLoggingInterceptor.Level.BASIC);
        // Each request is sent to the server of the setting, read when the request is made.
        httpClient.addInterceptor(chain -> chain.proceed(chain.request().newBuilder().url(serverUrl(chain.request().url().toString())).build()));
        httpClient.addInterceptor(log);
    }

    /**
     * The only reader of the server setting (SERVER): gives url with its scheme, host and port
     * replaced by the setting's, or url itself when the setting is unset.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty(SERVER, "");
        if (server.isEmpty()) {
            return url;
        }
        HttpUrl base = HttpUrl.get(server);
        return HttpUrl.get(url).newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build().toString();
    }

    public static ContentApi getApiService() {
        // Both the built instance and the service are cached in static fields on first call, with
        // no locking.
        if (apiService == null) {
            if (apiRetrofit == null) {
                Retrofit.Builder builder = new Retrofit.Builder();
                builder.baseUrl("https://www.service.example/api/backend/app/");
                // converter factories: scalars first, then Gson
                builder.addConverterFactory(ScalarsConverterFactory.create());
                builder.addConverterFactory(GsonConverterFactory.create());
                // Set after the converter factories and before the shared client is attached.
                builder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
                builder.client(httpClient.build());
                apiRetrofit = builder.build();
            }
            apiService = apiRetrofit.create(ContentApi.class);
        }
        return apiService;
    }

    /**
     * Built the same way as getApiService, only with a different base path and service interface.
     */
    public static FirmwareApi getPackageService() {
        if (packageService == null) {
            if (packageRetrofit == null) {
                Retrofit.Builder builder = new Retrofit.Builder();
                builder.baseUrl("https://www.service.example/api/backend/package/");
                // converter factories: scalars first, then Gson
                builder.addConverterFactory(ScalarsConverterFactory.create());
                builder.addConverterFactory(GsonConverterFactory.create());
                builder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
                builder.client(httpClient.build());
                packageRetrofit = builder.build();
            }
            packageService = packageRetrofit.create(FirmwareApi.class);
        }
        return packageService;
    }
}
