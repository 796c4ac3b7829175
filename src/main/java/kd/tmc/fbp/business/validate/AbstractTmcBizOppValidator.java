/*
 * Base validator that hands the entities under validation to a typed abstract validate method, so
 * subclasses implement only that method and may list extra fields in getSelector.
 */
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 业务操作校验器基类：validate 把本次操作的数据交给 validate(ExtendedDataEntity[])
 */
public abstract class AbstractTmcBizOppValidator extends AbstractValidator {

    public List<String> getSelector() {
        return new ArrayList<>();
    }

    @Override
    public void validate() {
        validate(getDataEntities());
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities);
}
