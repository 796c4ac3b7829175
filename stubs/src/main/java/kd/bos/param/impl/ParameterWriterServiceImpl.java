/*
 * Stand-in for the host platform's parameter writer: a form's bill parameter is the fdata JSON
 * text of its row in T_BAS_BILLPARAMETER.
 */
package kd.bos.param.impl;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ParameterWriterServiceImpl {

    public void saveBillParameter(String formId, String data) {
        if (DB.update(DBRoute.base, "update T_BAS_BILLPARAMETER set fdata = ? where fformid = ?", new Object[]{data, formId}) == 0) {
            DB.execute(DBRoute.base, "insert into T_BAS_BILLPARAMETER(fid, fformid, fdata) values(?, ?, ?)",
                    new Object[]{DB.genLongId("T_BAS_BILLPARAMETER"), formId, data});
        }
    }
}
