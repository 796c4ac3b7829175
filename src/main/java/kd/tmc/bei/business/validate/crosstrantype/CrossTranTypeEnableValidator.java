/*
 * Rejects enabling a cross-border transaction type when its name, bank category and country/region
 * combination appears twice in the batch. It also rejects it when that combination is already
 * enabled in bei_crosstrantype under another id. Each row builds a composite key, checks it
 * against the keys already seen in this call, then runs one existence query.
 */
package kd.tmc.bei.business.validate.crosstrantype;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 跨境交易类型启用校验器
 */
public class CrossTranTypeEnableValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("ispresetdata");
        selector.add("name");
        selector.add("bankcate");
        selector.add("enable");
        selector.add("id");
        selector.add("bdcountry");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // 启用校验：名称+银行类别+国家地区相同的数据，不能重复启用
        // 1、本次操作的数据之间不能重复；
        // 2、数据库中不能已有启用的相同数据

        Set<String> alreadyCheckedKeys = new HashSet<>();

        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject info = data.getDataEntity();
            String name = info.getString("name");
            DynamicObject bankCateDo = info.getDynamicObject("bankcate");

            DynamicObject country = info.getDynamicObject("bdcountry");
            // A row with no country uses 0L, so all country-less rows with equal name and bank
            // category share one key and are matched in the query against country 0.
            Object countryId = country==null?0L: country.getPkValue();

            // Example: name "Wire", bank category pk 5 and no country give the key "Wire_5_0"; a
            // later row with the same values gets the duplicate message.
            String key = name + "_" + bankCateDo.getPkValue()+"_"+countryId;
            // Only later duplicates fail here and skip the query; the first occurrence still goes
            // through the database check.
            if (alreadyCheckedKeys.contains(key)) {
                addErrorMessage(data, ResManager.loadKDString("启用失败，存在相同的跨境交易类型数据（名称+银行类别+国家地区），编码为%s，请检查。", "CAS-E-264111", "tmc-bei-business", info.getString("number")));
                continue;
            } else {
                alreadyCheckedKeys.add(key);
            }
            QFilter qFilter = new QFilter("name", "=", name);
            qFilter.and("bankcate", "=", bankCateDo.getPkValue());
            qFilter.and("enable", "=", "1");
            qFilter.and("bdcountry", "=", countryId);
            // Excluding the row's own id keeps an already enabled record from conflicting with
            // itself.
            qFilter.and("id", "!=", info.getLong("id"));
            boolean exists = QueryServiceHelper.exists("bei_crosstrantype", qFilter.toArray());
            if (exists) {
                addErrorMessage(data, ResManager.loadKDString("启用失败，存在相同的跨境交易类型数据（名称+银行类别+国家地区），编码为%s，请检查。", "CAS-E-264111", "tmc-bei-business", info.getString("number")));
            }
        }
    }
}
