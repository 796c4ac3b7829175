/*
 * Reads a boolean parameter of the bei application for an organisation by passing the fixed app id
 * to TmcParameterHelper; the primitive orgId is boxed, so it is never null.
 */
package kd.tmc.fbp.common.helper;

import kd.tmc.fbp.common.enums.TmcAppEnum;

/**
 * 银企互联应用参数
 */
public class BeiParameterHelper {

    public static boolean getAppBoolParameter(long orgId, String key) {
        return TmcParameterHelper.getAppBoolParameter(TmcAppEnum.BEI.getId(), orgId, key);
    }
}
