package eu.jalvirix.cup_android.api.service;

import eu.jalvirix.cup_android.models.api.pairedVin.PairedVin;

import f.a0.e_2;
import f.a0.h_2;
import f.a0.l;
import f.a0.p;
import f.t;

import kotlin.d0.d_2;

import okhttp3.ResponseBody;

/**
 * The same "cup/pairedVinList" path serves add and list; only the verb annotation separates them.
 * The user email is passed on every call.
 */
public interface PairedVinApi {

    @l("cup/pairedVinList")
    public Object addPairedVin(@h_2("UserEmail") String str, @f.a0.a_2 PairedVin pairedVin, d_2<? super t<ResponseBody>> continuation);

    @f.a0.b_2("cup/pairedVinList/{vin}")
    public Object removePairedVin(@p("vin") String str, @h_2("UserEmail") String str2, d_2<? super t<ResponseBody>> continuation);

    @e_2("cup/pairedVinList")
    public Object listPairedVins(@h_2("UserEmail") String str, d_2<? super t<PairedVin[]>> continuation);

}
