/*
 * Retrofit endpoints for cloud content. Each method POSTs the given RequestBody to a path relative
 * to the Retrofit base URL and emits the decoded reply as an RxJava Observable: templates and
 * videos as lists, a document as one object.
 */
package net.ellazo;

import com.dorvevex.missyou.model.CloudVideo;
import com.dorvevex.missyou.model.DocumentInfo;
import com.dorvevex.missyou.model.Response;
import com.dorvevex.missyou.model.TemplateSource;

import io.reactivex.Observable;

import okhttp3.RequestBody;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * fetchCategories yields the raw string instead of a Response wrapper, so callers parse it themselves.
 */
public interface ContentApi {

    @POST("obtaintemplates")
    Observable<Response<List<TemplateSource>>> getTemplates(@Body RequestBody body);

    @POST("obtainvideos")
    Observable<Response<List<CloudVideo>>> fetchVideos(@Body RequestBody body);

    @POST("obtaintypes")
    Observable<String> fetchCategories(@Body RequestBody body);

    @POST("getdocument")
    Observable<Response<DocumentInfo>> getDocument(@Body RequestBody body);
}
