/*
 * Resolves a bank account's bank category id, rereading the account's bank when the passed object
 * lacks it.
 */
package kd.tmc.bei.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 银行类别帮助类
 */
public class BankCateHelper {

    /**
     * 银行账户开户行（bd_finorginfo）的银行类别 id，账户或开户行无银行类别时为 null
     */
    public static Long getBankCateId(DynamicObject accountBank) {
        if (accountBank == null) {
            return null;
        }
        DynamicObject bank = accountBank.getDynamicObject("bank");
        if (bank == null) {
            // The account is reread from cache with just the bank field, keyed by the passed
            // object's primary key.
            DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(accountBank.getPkValue(), "bd_accountbanks", "bank");
            bank = account == null ? null : account.getDynamicObject("bank");
        }
        if (bank == null) {
            return null;
        }
        DynamicObject finOrg = BusinessDataServiceHelper.loadSingleFromCache(bank.getPkValue(), "bd_finorginfo", "bank_cate");
        // If the bank cannot be loaded as bd_finorginfo, bank_cate is read from the bank object
        // itself.
        DynamicObject bankCate = (finOrg == null ? bank : finOrg).getDynamicObject("bank_cate");
        return bankCate == null ? null : bankCate.getLong("id");
    }
}
