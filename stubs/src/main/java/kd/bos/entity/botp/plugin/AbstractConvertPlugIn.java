/*
 * Stand-in for the host platform's convert (push) plug-in base: the source and target main types
 * the convert engine sets, and the after-convert event.
 */
package kd.bos.entity.botp.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

public abstract class AbstractConvertPlugIn {

    private MainEntityType srcMainType;

    private MainEntityType tgtMainType;

    public MainEntityType getSrcMainType() {
        return srcMainType;
    }

    public void setSrcMainType(MainEntityType srcMainType) {
        this.srcMainType = srcMainType;
    }

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    public void setTgtMainType(MainEntityType tgtMainType) {
        this.tgtMainType = tgtMainType;
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
