/*
 * Completes each bill pushed down from a transaction detail. It reloads the bei_transdetail record
 * named by the bill's sourcebillid and skips the bill if that record no longer exists. Otherwise
 * it sets payflag to the enabled cas_paymentidentify record of type "1". It then resolves the
 * counterparty account number, which an extension service may replace. If that number matches a
 * bd_accountbanks record, the record is written as subacct on the first row of entrys.
 */
package kd.tmc.bei.business.convert;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.tmc.bei.match.IMatchRuleByAccountService;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 交易明细下推转换插件
 */
public class TransDetail2BillConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(this.getTgtMainType().getName());
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject targetBill = entity.getDataEntity();
            // The target bill's sourcebillid field supplies the id used to reload the source.
            Long sourceId = targetBill.getLong("sourcebillid");
            // 源单可能已被删除
            DynamicObject transDetail = BusinessDataServiceHelper.loadSingle(sourceId, "bei_transdetail");
            if (transDetail != null) {
                QFilter payFlagFilter = new QFilter("type", "=", "1");
                payFlagFilter.and(new QFilter("enable", "=", "1"));
                // The same cached record is looked up for every bill. If none is found, payflag
                // keeps its converted value.
                DynamicObject payFlag  = BusinessDataServiceHelper.loadSingleFromCache("cas_paymentidentify",
                        "id", new QFilter[]{ payFlagFilter });
                if (EmptyUtil.isNoEmpty(payFlag)) {
                    targetBill.set("payflag", payFlag);
                }
                String oppbanknumber = transDetail.getString("oppbanknumber");
                // The proxy dispatches to whatever implementations of this interface are
                // registered under the given name.
                PluginProxy<IMatchRuleByAccountService> pluginProxy = PluginProxy.create(IMatchRuleByAccountService.class,
                        "kd.sdk.tmc.bei.match.IMatchRuleByAccountService");
                // Only the first result is used, and only when it is non-empty. In every other
                // case the number from the transaction detail stands.
                List<String> resultList = pluginProxy.callReplace(service -> service.replaceAccount(transDetail));
                if (EmptyUtil.isNoEmpty(resultList) && EmptyUtil.isNoEmpty(resultList.get(0))) {
                    oppbanknumber = resultList.get(0);
                }
                // A blank number skips the account lookup, so subacct keeps its converted value.
                if (StringUtils.isNotBlank(oppbanknumber)) {
                    DynamicObject account  = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbanks", new QFilter[]{ new QFilter("bankaccountnumber", "=", oppbanknumber) });
                    if (EmptyUtil.isNoEmpty(account)) {
                        DynamicObjectCollection dynamicObjectCollection = targetBill.getDynamicObjectCollection("entrys");
                        // Only the first row of entrys is updated, so the bill must already have
                        // at least one entry row.
                        dynamicObjectCollection.get(0).set("subacct", account);
                    }
                }
            }
        }
    }
}
