/*
 * Stand-in for the host platform's ORM: turns a data set into plain records, one per row, valued
 * by column name.
 */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Row row : dataSet) {
            DynamicObject plain = rows.addNew();
            for (int i = 0; i < dataSet.getFields().size(); i++) {
                plain.set(dataSet.getFields().get(i), row.get(i));
            }
        }
        return rows;
    }
}
