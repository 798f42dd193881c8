package net.ellazo;

import com.dorvevex.missyou.model.CloudVideo;
import com.dorvevex.missyou.model.DocumentInfo;
import com.dorvevex.missyou.model.Response;
import com.dorvevex.missyou.model.TemplateSource;

import g.a.e_2;

import j.e0;

import java.util.List;

import m.t.l_2;

/**
 * getTypes yields the raw string instead of a Response wrapper, so callers parse it themselves.
 */
public interface ContentApi {

    @l_2("obtaintemplates")
    e_2<Response<List<TemplateSource>>> getTemplates(@m.t.a_2 e0 body);

    @l_2("obtainvideos")
    e_2<Response<List<CloudVideo>>> getVideos(@m.t.a_2 e0 body);

    @l_2("obtaintypes")
    e_2<String> getTypes(@m.t.a_2 e0 body);

    @l_2("getdocument")
    e_2<Response<DocumentInfo>> getDocument(@m.t.a_2 e0 body);
}
