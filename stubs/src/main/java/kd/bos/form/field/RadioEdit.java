/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: one radio option of a field; its display name comes from the
 * form spec ("caption"), setCaption changes what it shows.
 */
package kd.bos.form.field;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class RadioEdit extends Control {

    private LocaleString displayName;
    private LocaleString caption;

    @Override
    public void init(String key, IFormView view, JSONObject spec) {
        super.init(key, view, spec);
        displayName = new LocaleString(spec.getString("caption") == null ? key : spec.getString("caption"));
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    @Override
    public void describe(Map<String, String> out) {
        out.put("caption." + key, (caption == null ? displayName : caption).getLocaleValue());
    }
}
