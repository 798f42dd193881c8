package net.ellazo;

import com.dorvevex.missyou.model.PackageInfo;
import com.dorvevex.missyou.model.Response;

import g.a.e_2;

import j.e0;

import java.util.List;

import m.t.l_2;

public interface FirmwareApi {

    /**
     * getApplication yields one PackageInfo; getFirmwareList yields a list of them.
     */
    @l_2("obtainapplication")
    e_2<Response<PackageInfo>> getApplication(@m.t.a_2 e0 body);

    @l_2("obtainfirmwarelist")
    e_2<Response<List<PackageInfo>>> getFirmwareList(@m.t.a_2 e0 body);
}
