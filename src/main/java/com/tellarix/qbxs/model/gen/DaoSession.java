/*
 * Gives one unit of database work its own set of the four DAOs. The constructor copies each DAO
 * configuration from the master's map, gives the copy an identity scope of the requested type,
 * builds the DAO on it and registers the DAO under its entity class; clear empties those scopes.
 * Callers reach the DAOs through the getters.
 */
package com.tellarix.qbxs.model.gen;

import com.tellarix.qbxs.model.bean.BookChapterBean;
import com.tellarix.qbxs.model.bean.BookRecordBean;
import com.tellarix.qbxs.model.bean.CollBookBean;
import com.tellarix.qbxs.model.bean.DownloadBookBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * These are copies, so clearing or filling one session's scope does not touch other sessions
     * built from the same map.
     */
    private final DaoConfig bookChapterBeanDaoConfig;
    private final DaoConfig bookRecordBeanDaoConfig;
    private final DaoConfig collBookBeanDaoConfig;
    private final DaoConfig downloadBookBeanDaoConfig;

    private final BookChapterBeanDao bookChapterBeanDao;
    private final BookRecordBeanDao bookRecordBeanDao;
    private final CollBookBeanDao collBookBeanDao;
    private final DownloadBookBeanDao downloadBookBeanDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // get returns null if the master never registered the DAO class, so all four must be
        // registered before a session is made.
        bookChapterBeanDaoConfig = daoConfigMap.get(BookChapterBeanDao.class).clone();
        bookChapterBeanDaoConfig.initIdentityScope(type);

        bookRecordBeanDaoConfig = daoConfigMap.get(BookRecordBeanDao.class).clone();
        bookRecordBeanDaoConfig.initIdentityScope(type);

        collBookBeanDaoConfig = daoConfigMap.get(CollBookBeanDao.class).clone();
        collBookBeanDaoConfig.initIdentityScope(type);

        downloadBookBeanDaoConfig = daoConfigMap.get(DownloadBookBeanDao.class).clone();
        downloadBookBeanDaoConfig.initIdentityScope(type);

        // DAOs are built only after their configs have scopes, since each DAO takes its config at
        // construction.
        bookChapterBeanDao = new BookChapterBeanDao(bookChapterBeanDaoConfig, this);
        bookRecordBeanDao = new BookRecordBeanDao(bookRecordBeanDaoConfig, this);
        collBookBeanDao = new CollBookBeanDao(collBookBeanDaoConfig, this);
        downloadBookBeanDao = new DownloadBookBeanDao(downloadBookBeanDaoConfig, this);

        // Registering by entity class lets the session's generic entity methods pick the right DAO
        // for an object.
        registerDao(BookChapterBean.class, bookChapterBeanDao);
        registerDao(BookRecordBean.class, bookRecordBeanDao);
        registerDao(CollBookBean.class, collBookBeanDao);
        registerDao(DownloadBookBean.class, downloadBookBeanDao);
    }

    /**
     * Empties each identity scope, so later loads read fresh objects from the database instead of
     * returning cached ones.
     */
    public void clear() {
        bookChapterBeanDaoConfig.clearIdentityScope();
        bookRecordBeanDaoConfig.clearIdentityScope();
        collBookBeanDaoConfig.clearIdentityScope();
        downloadBookBeanDaoConfig.clearIdentityScope();
    }

    public BookChapterBeanDao getBookChapterBeanDao() {
        return bookChapterBeanDao;
    }

    public BookRecordBeanDao getBookRecordBeanDao() {
        return bookRecordBeanDao;
    }

    public CollBookBeanDao getCollBookBeanDao() {
        return collBookBeanDao;
    }

    public DownloadBookBeanDao getDownloadBookBeanDao() {
        return downloadBookBeanDao;
    }

}
