/*
 * greenDAO session that builds one DAO for each of the seven entity types from the master's config
 * map and registers each one under its entity class. Each DAO gets a cloned config with its own
 * identity scope of the requested type, so sessions never share entity caches.
 */
package com.dorvevex.missyou.model;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * The session holding one DAO per entity (see DaoMaster).
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * One DAO per entity, all built once in the constructor and fixed for the session's life.
     */
    private final TemplateDao templateDao;
    private final LocalResourceDao localResourceDao;
    private final CloudFileDao cloudFileDao;
    private final MediaFileDao mediaFileDao;
    private final PackageLocalDao packageLocalDao;
    private final RouterWifiInfoDao routerWifiInfoDao;
    private final DeviceInfoDao deviceInfoDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Each DAO gets this session as well, so it belongs to the session that created it.
        templateDao = new TemplateDao(config(daoConfigMap, TemplateDao.class, type), this);
        localResourceDao = new LocalResourceDao(config(daoConfigMap, LocalResourceDao.class, type), this);
        cloudFileDao = new CloudFileDao(config(daoConfigMap, CloudFileDao.class, type), this);
        mediaFileDao = new MediaFileDao(config(daoConfigMap, MediaFileDao.class, type), this);
        packageLocalDao = new PackageLocalDao(config(daoConfigMap, PackageLocalDao.class, type), this);
        routerWifiInfoDao = new RouterWifiInfoDao(config(daoConfigMap, RouterWifiInfoDao.class, type), this);
        deviceInfoDao = new DeviceInfoDao(config(daoConfigMap, DeviceInfoDao.class, type), this);

        // Maps each entity class to its DAO, so the session's generic insert, update, delete and
        // load calls can find the right one.
        registerDao(Template.class, templateDao);
        registerDao(LocalResource.class, localResourceDao);
        registerDao(CloudFile.class, cloudFileDao);
        registerDao(MediaFile.class, mediaFileDao);
        registerDao(PackageLocal.class, packageLocalDao);
        registerDao(RouterWifiInfo.class, routerWifiInfoDao);
        registerDao(DeviceInfo.class, deviceInfoDao);
    }

    /** This session's own copy of a DAO's config, with its identity scope. */
    private static DaoConfig config(Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap,
            Class<? extends AbstractDao<?, ?>> daoClass, IdentityScopeType type) {
        // Cloning keeps the master's shared config untouched while this session sets up its own
        // identity scope.
        DaoConfig config = daoConfigMap.get(daoClass).clone();
        config.initIdentityScope(type);
        return config;
    }

    public TemplateDao getTemplateDao() {
        return templateDao;
    }

    public LocalResourceDao getLocalResourceDao() {
        return localResourceDao;
    }

    public CloudFileDao getCloudFileDao() {
        return cloudFileDao;
    }

    public MediaFileDao getMediaFileDao() {
        return mediaFileDao;
    }

    public PackageLocalDao getPackageLocalDao() {
        return packageLocalDao;
    }

    public RouterWifiInfoDao getRouterWifiInfoDao() {
        return routerWifiInfoDao;
    }

    public DeviceInfoDao getDeviceInfoDao() {
        return deviceInfoDao;
    }
}
