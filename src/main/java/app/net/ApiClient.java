package app.net;

import j.y;

import java.util.List;

import m.e_2;
import m.o;
import m.q;
import m.r.a.h_2;
import m.s.b.k_2;

import net.ellazo.ContentApi;
import net.ellazo.FirmwareApi;

public class ApiClient {
    /**
     * One builder is shared by both services, so its settings apply to every request.
     */
    public static final y.b_2 httpClient = new y.b_2();

    public static o apiRetrofit;
    public static ContentApi apiService;

    public static o packageRetrofit;
    public static FirmwareApi packageService;

    static {
        // The BODY level is set before the object is added to the shared builder.
        j.m0.a_2 log = new j.m0.a_2();
        j.m0.a_2.a_3 level = j.m0.a_2.a_3.BODY;
        if (level == null) {
            throw new NullPointerException("level == null. Use Level.NONE instead.");
        }
        log.b = level;
        httpClient.a(log);
    }

    public static ContentApi getApiService() {
        // Both the built instance and the service are cached in static fields on first call, with
        // no locking.
        if (apiService == null) {
            if (apiRetrofit == null) {
                o.b_2 builder = new o.b_2();
                builder.a("https://www.service.example/api/backend/app/");
                // converter factories are added straight to the builder's list
                k_2 converterFactory = k_2.b();
                List<e_2.a_2> converterFactories = builder.d_4;
                q.a(converterFactory, "factory == null");
                converterFactories.add(converterFactory);
                m.s.a.a_2 otherConverterFactory = m.s.a.a_2.b();
                List<e_2.a_2> moreConverterFactories = builder.d_4;
                q.a(otherConverterFactory, "factory == null");
                moreConverterFactories.add(otherConverterFactory);
                // Set after the converter factories and before the shared client is attached.
                builder.a(h_2.a());
                builder.a(httpClient.a());
                apiRetrofit = builder.a();
            }
            apiService = apiRetrofit.a(ContentApi.class);
        }
        return apiService;
    }

    /**
     * Built the same way as getApiService, only with a different base path and service interface.
     */
    public static FirmwareApi getPackageService() {
        if (packageService == null) {
            if (packageRetrofit == null) {
                o.b_2 builder = new o.b_2();
                builder.a("https://www.service.example/api/backend/package/");
                // converter factories are added straight to the builder's list
                k_2 converterFactory = k_2.b();
                List<e_2.a_2> converterFactories = builder.d_4;
                q.a(converterFactory, "factory == null");
                converterFactories.add(converterFactory);
                m.s.a.a_2 otherConverterFactory = m.s.a.a_2.b();
                List<e_2.a_2> moreConverterFactories = builder.d_4;
                q.a(otherConverterFactory, "factory == null");
                moreConverterFactories.add(otherConverterFactory);
                builder.a(h_2.a());
                builder.a(httpClient.a());
                packageRetrofit = builder.a();
            }
            packageService = packageRetrofit.a(FirmwareApi.class);
        }
        return packageService;
    }
}
