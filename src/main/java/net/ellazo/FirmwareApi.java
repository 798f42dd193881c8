/*
 * Retrofit endpoints for update checks that POST a RequestBody and emit the decoded Response
 * wrapper through an RxJava Observable.
 */
package net.ellazo;

import com.dorvevex.missyou.model.PackageInfo;
import com.dorvevex.missyou.model.Response;

import io.reactivex.Observable;

import okhttp3.RequestBody;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface FirmwareApi {

    /**
     * checkAppUpdate yields one PackageInfo; getPackages yields a list of them.
     */
    @POST("obtainapplication")
    Observable<Response<PackageInfo>> checkAppUpdate(@Body RequestBody body);

    @POST("obtainfirmwarelist")
    Observable<Response<List<PackageInfo>>> getPackages(@Body RequestBody body);
}
