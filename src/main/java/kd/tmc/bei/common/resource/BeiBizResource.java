/*
 * Supplies localized messages for electronic receipts, statements and print templates. Each
 * message is loaded through ResManager by a fixed key in the tmc-bei-common project, with the
 * Chinese text as the default.
 */
package kd.tmc.bei.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 银企业务提示信息
 */
public class BeiBizResource {

    /**
     * These are instance methods, so callers need a BeiBizResource object. The keys run from
     * BeiBizResource_0 to BeiBizResource_6 and must stay unique in the project.
     */
    public String getNoUnmatChreceipt() {
        return ResManager.loadKDString("没有未匹配的电子回单。", "BeiBizResource_0", "tmc-bei-common");
    }

    public String getElecStatement_Lock() {
        return ResManager.loadKDString("该账户正在下载电子对账单，请稍后再试。", "BeiBizResource_1", "tmc-bei-common");
    }

    public String getGetEreceipturlError() {
        return ResManager.loadKDString("获取电子回单文件地址失败。", "BeiBizResource_2", "tmc-bei-common");
    }

    public String getTemplateError() {
        return ResManager.loadKDString("未找到可用的电子回单打印模板。", "BeiBizResource_3", "tmc-bei-common");
    }

    public String getGetTemplateError() {
        return ResManager.loadKDString("获取电子回单打印模板失败。", "BeiBizResource_4", "tmc-bei-common");
    }

    public String getNoReceiptnoError() {
        return ResManager.loadKDString("电子回单没有回单文件。", "BeiBizResource_5", "tmc-bei-common");
    }

    public String receiptFileFromBankTips() {
        return ResManager.loadKDString("回单文件来自银行下载，取消匹配后请重新匹配。", "BeiBizResource_6", "tmc-bei-common");
    }
}
