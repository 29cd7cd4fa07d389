/*
 * Abstract model that holds one observable Info value; every caller of getInfo gets the same
 * MutableLiveData, created once per instance.
 */
package eu.jalvirix.cup_android.engines;

import androidx.lifecycle.MutableLiveData;

import eu.jalvirix.cup_android.models.vei.Info;

public abstract class InfoViewModel extends BaseModel {
    private final MutableLiveData<Info> info = new MutableLiveData<Info>();

    public final MutableLiveData<Info> getInfo() {
        return this.info;
    }

}
