/*
 * Stand-in for the host platform's upgrade service interface: the launcher's upgrade form calls
 * it before the upgrade SQL would run.
 */
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
