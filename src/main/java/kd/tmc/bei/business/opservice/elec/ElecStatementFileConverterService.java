/*
 * Publishes the id of each given entity to the kd.tmc.bei.match queue in the tmc region, one
 * message per entity, through a single publisher opened for each call.
 */
package kd.tmc.bei.business.opservice.elec;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class ElecStatementFileConverterService extends AbstractTmcBizOppService {

	private static final Log logger = LogFactory.getLog(ElecStatementFileConverterService.class);

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        MessagePublisher pub = MQFactory.get().createSimplePublisher("tmc",
                "kd.tmc.bei.match");
        long id = 0L;
        // The first publish that throws ends the loop, so later ids are not sent; the failure is
        // logged with the id being sent and is not rethrown to the caller.
        try {
            for (DynamicObject dataEntity : dataEntities) {
                id = dataEntity.getLong("id");
                logger.info("------ElecStatementFileConverter MQ Message " + id + " Send start------");
                pub.publish(id);
                logger.info("------ElecStatementFileConverter MQ Message " + id + " Send end------");
            }

        } catch (Exception e) {
            logger.error("------ElecStatementFileConverter MQ Message " + id + " Send Err------", e);
        } finally {
            // Closes the publisher whether the loop finished or failed.
            pub.close();
        }
    }
}
