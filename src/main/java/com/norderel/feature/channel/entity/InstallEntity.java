/*
 * Holds four install attribution values (pub, subpub, clickid, deepid) and converts them to and
 * from string forms. parseV1 and parseV2 build an entity from a raw string through the matching
 * parser. toV1String and toV2String encode the four values back through MapEncoder, and setData
 * merges in new values. The key constants serve both as Gson field names and as lookup keys for
 * getByKey and the encoders, so renaming one changes the serialized and encoded forms.
 */
package com.norderel.feature.channel.entity;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import common.core.service.install.codec.MapEncoder;
import common.core.service.install.manager.parser.V1InstallParser;
import common.core.service.install.manager.parser.V2InstallParser;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class InstallEntity implements Serializable {
    /**
     * A fixed serial version keeps Java-serialized instances readable after compatible class
     * changes.
     */
    public static final long serialVersionUID = -2622816596196686670L;

    public static final String KEY_PUB = "pub";
    public static final String KEY_SUB_PUB = "subpub";
    public static final String KEY_CLICK_ID = "clickid";
    public static final String KEY_DEEP_ID = "deepid";

    @SerializedName(InstallEntity.KEY_PUB)
    public String pub;

    @SerializedName(InstallEntity.KEY_SUB_PUB)
    public String subpub;

    @SerializedName(InstallEntity.KEY_CLICK_ID)
    public String clickid;

    @SerializedName(InstallEntity.KEY_DEEP_ID)
    public String deepid;

    public InstallEntity(String pub, String subpub, String clickid, String deepid){
        this.pub = pub;
        this.subpub = subpub;
        this.clickid = clickid;
        this.deepid = deepid;
    }

    /**
     * Builds an entity from a V1-format string. pub and subpub come from the parser's dedicated
     * getters, and clickid and deepid come from its generic key lookup.
     */
    public static InstallEntity parseV1(String wildString){
        V1InstallParser urlDecoder = new V1InstallParser();
        urlDecoder.parse(wildString);
        String pub = urlDecoder.getPub();
        String subPub = urlDecoder.getSubpub();
        String clickId = urlDecoder.get(InstallEntity.KEY_CLICK_ID);
        String deepId = urlDecoder.get(InstallEntity.KEY_DEEP_ID);
        InstallEntity installEntity = new InstallEntity(pub, subPub, clickId, deepId);

        if(TextUtils.isEmpty(urlDecoder.getPub())) {
        }
        Log.i("InstallInfoManager", "origin parseV1 installEntity"+installEntity.toString());


        return installEntity;
    }

    /**
     * Uses the same field extraction as parseV1 but through the V2 parser, so the two differ only
     * in the input format they accept.
     */
    public static InstallEntity parseV2(String wildString){
        V2InstallParser urlDecoder = new V2InstallParser();
        urlDecoder.parse(wildString);
        String pub = urlDecoder.getPub();
        String subPub = urlDecoder.getSubpub();
        String clickId = urlDecoder.get(InstallEntity.KEY_CLICK_ID);
        String deepId = urlDecoder.get(InstallEntity.KEY_DEEP_ID);
        InstallEntity installEntity = new InstallEntity(pub, subPub, clickId, deepId);
        if(TextUtils.isEmpty(urlDecoder.getPub())) {
        }
        Log.i("InstallInfoManager", "origin parseV2 installEntity"+installEntity.toString());

        return installEntity;
    }

    /**
     * Maps one of the four key constants to its field. Any other key, including null, yields an
     * empty string, while a known key still returns null if that field is unset.
     */
    public String getByKey(String key){
        if(InstallEntity.KEY_PUB.equals(key)){
            return pub;
        } else if(InstallEntity.KEY_SUB_PUB.equals(key)){
            return subpub;
        } else if(InstallEntity.KEY_CLICK_ID.equals(key)){
            return clickid;
        } else if(InstallEntity.KEY_DEEP_ID.equals(key)){
            return deepid;
        }
        return "";
    }

    public String getClickid() {
        return clickid;
    }

    public String getDeepid() {
        return deepid;
    }

    public String getPub() {
        return pub;
    }

    public String getSubpub() {
        return subpub;
    }

    public void setClickid(String clickid) {
        this.clickid = clickid;
    }

    /**
     * Merge update: each argument overwrites its field only when it is non-empty, so null or empty
     * keeps the current value. For example, setData("a", null, "", "d") changes only pub and
     * deepid.
     */
    public void setData(String pub, String subpub, String clickid, String deepid){
        if(!TextUtils.isEmpty(pub)){
            this.setPub(pub);
        }
        if(!TextUtils.isEmpty(subpub)){
            this.setSubpub(subpub);
        }
        if(!TextUtils.isEmpty(clickid)){
            this.setClickid(clickid);
        }
        if(!TextUtils.isEmpty(deepid)){
            this.setDeepid(deepid);
        }
    }

    public void setDeepid(String deepid) {
        this.deepid = deepid;
    }

    public void setPub(String pub) {
        this.pub = pub;
    }

    public void setSubpub(String subpub) {
        this.subpub = subpub;
    }

    /**
     * Unlike toV2String, this passes MapEncoder an explicit leading string and two characters
     * instead of calling the shorter overload.
     */
    public String toV1String(){
        Map<String, String> data = new HashMap<>();
        data.put(InstallEntity.KEY_PUB, getPub());
        data.put(InstallEntity.KEY_SUB_PUB, getSubpub());
        data.put(InstallEntity.KEY_CLICK_ID, getClickid());
        data.put(InstallEntity.KEY_DEEP_ID, getDeepid());
        return MapEncoder.encode(data, "NMTP:", '`', '=');
    }

    public String toV2String(){
        Map<String, String> data = new HashMap<>();
        data.put(InstallEntity.KEY_PUB, getPub());
        data.put(InstallEntity.KEY_SUB_PUB, getSubpub());
        data.put(InstallEntity.KEY_CLICK_ID, getClickid());
        data.put(InstallEntity.KEY_DEEP_ID, getDeepid());
        return MapEncoder.encode(data);
    }
}
