/*
 * Opens and shares one ORMLite database helper for three groups of records: BiBean rows,
 * SocialUserBean rows, and the pay and language-string tables. Callers go through the
 * getInstance() singleton, and every method is synchronized on it. Each method follows the same
 * pattern. It calls addRef(), creates the static helper if it is null, runs its DAO work, and
 * calls releaseHelper() in finally. When the reference count falls to zero, the helper is released
 * and cleared, so the next call opens it again. Exceptions are caught and printed, and the method
 * then returns an empty list, null or false instead of throwing.
 */
package com.caltanix.sdk.db;

import android.content.Context;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.db.bean.BiBean;
import com.caltanix.sdk.db.bean.PayThroughCargo;
import com.caltanix.sdk.db.bean.SocialUserBean;
import com.caltanix.sdk.db.bean.StringValuesBean;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.SystemUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 操作数据库链接
 */

public class CGDBInstance implements Proguard {

    private static final String TAG = "DBInstance";
    /**
     * Holds only the application context taken in the constructor, so the singleton does not keep
     * an Activity alive.
     */
    private static WeakReference<Context> mContext = null;
    /**
     * Static helper shared by all calls; it is non-null only while at least one counted operation
     * is running, and releaseHelper() sets it back to null.
     */
    private static CGDBHelper mDBHelper = null;

    /**
     * Created lazily by getInstance(); the constructor is private, so this is the only instance.
     */
    private static CGDBInstance INSTANCE = null;

    /**
     * Caps how many expired BiBean rows one removeTimeOutBeans() call reads and deletes, so a
     * large backlog is cleared over several calls.
     */
    private static long maxCount = 100;//单次查询最大数目

    /**
     * Reads the active context once at first use, so ContextConstantUtils must already have an
     * active context before getInstance() is first called.
     */
    private CGDBInstance() {
        mContext = new WeakReference<Context>(ContextConstantUtils.getActiveContext().getApplicationContext());
    }

    /**
     * Synchronized so two threads calling at the same moment cannot each build an instance.
     */
    public synchronized static CGDBInstance getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CGDBInstance();
        }
        return INSTANCE;
    }

    /****************************************启动数据相关操作********************************************/
    /**
     * 添加BiBean
     *
     * @param bean
     */
    public synchronized void addBiBean(BiBean bean) {
        LogUtil.terminal(LogUtil.LogType.d, null, TAG, "addBiBean:" + bean.toString());
        // Counts this call before the helper is touched; the matching releaseHelper() in finally
        // keeps the count balanced even when the insert fails.
        addRef();
        try {
            // Lazy open; a nested call made while an outer call holds the helper skips this and
            // reuses the open helper.
            if (mDBHelper == null) {
                //通过数据库获取操作实例，相当于初始化数据库
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }

            //通过dao操作数据库
            Dao<BiBean, Integer> dao = mDBHelper.getDao(BiBean.class);
            // Inserts only when no row with the same id exists; an existing row is left as it is,
            // not updated.
            dao.createIfNotExists(bean);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
    }

    /**
     * 批量添加
     *
     * @param beans
     */
    public synchronized void addBiBean(final List<BiBean> beans) {
        LogUtil.terminal(LogUtil.LogType.d, null, TAG, "addBiBean:" + beans.toString());
        addRef();
        try {
            if (mDBHelper == null) {
                //通过数据库获取操作实例，相当于初始化数据库
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }

            //通过dao操作数据库
            Dao<BiBean, Integer> dao = mDBHelper.getDao(BiBean.class);
            // Runs all inserts as one batch task instead of one commit per row.
            dao.callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() {
                    for (BiBean bean : beans) {
                        // Each element goes through the single-bean overload, which adds its own
                        // reference, so its releaseHelper() drops the count back to this call's
                        // level and the helper stays open for the rest of the loop.
                        addBiBean(bean);
                    }
                    return null;
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
    }


    /**
     * Returns BiBean rows in a login/logout window, or rows logged in before a time, optionally
     * filtered by tag; returns an empty list on error.
     */
    public synchronized List<BiBean> getBiBeanByTime(int loginTime, int logoutTime, String tag) {
        addRef();
        try {
            if (mDBHelper == null) {
                //通过数据库获取操作实例，相当于初始化数据库
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }
            QueryBuilder<BiBean, Integer> builder = mDBHelper.<Dao<BiBean, Integer>, BiBean>getDao(BiBean.class).queryBuilder();

            // A null tag means no tag filter; any non-null tag, including an empty one, is matched
            // exactly.
            if (tag == null) {
                // Window mode: with loginTime 100 and logoutTime 200 this selects rows with
                // login_time > 100 and logout_time < 200, both bounds exclusive.
                if (logoutTime > 0) {
                    builder.where().gt("login_time", loginTime).and().lt("logout_time", logoutTime);
                } else {
                    // A logoutTime of zero or less switches to "before" mode: loginTime 100
                    // selects rows with login_time < 100, and logout_time is ignored.
                    builder.where().lt("login_time", loginTime);
                }
                return builder.query();
            } else {
                if (logoutTime > 0) {
                    builder.where().gt("login_time", loginTime).and().lt("logout_time", logoutTime).and().eq("tag", tag);
                } else {
                    builder.where().lt("login_time", loginTime).and().eq("tag", tag);
                }
                return builder.query();
            }


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
        // Reached only after an exception, so callers get an empty list instead of null.
        return new ArrayList<>();
    }

    /**
     * Reads the whole BiBean table with no limit; returns an empty list on error.
     */
    public synchronized List<BiBean> getAllBiBeans() {
        addRef();
        try {
            if (mDBHelper == null) {
                //通过数据库获取操作实例，相当于初始化数据库
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }
            QueryBuilder<BiBean, Integer> builder = mDBHelper.<Dao<BiBean, Integer>, BiBean>getDao(BiBean.class).queryBuilder();
            return builder.query();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }

        return new ArrayList<>();
    }

    public synchronized List<BiBean> getAllBiBeansByTag(String tag) {
        addRef();
        try {
            if (mDBHelper == null) {
                //通过数据库获取操作实例，相当于初始化数据库
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }
            QueryBuilder<BiBean, Integer> builder = mDBHelper.<Dao<BiBean, Integer>, BiBean>getDao(BiBean.class).queryBuilder();
            // Exact match on the tag column.
            return builder.where().eq("tag", tag).query();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }

        return new ArrayList<>();
    }

    /**
     * Deletes at most maxCount BiBean rows with the given tag whose time_stamp is below the
     * current time minus timeoutSecond; returns false only if an exception was caught.
     */
    public synchronized boolean removeTimeOutBeans(long timeoutSecond, String tag) {
        addRef();

        long currentTime;
        // Prefers the value from SystemUtil.getAppLiveTime() when it is positive and falls back to
        // the wall clock otherwise; timeoutSecond is subtracted from this value directly, with no
        // unit conversion.
        if (SystemUtil.getAppLiveTime() > 0) {
            currentTime = SystemUtil.getAppLiveTime();
        } else {
            currentTime = System.currentTimeMillis();
        }
        try {
            if (mDBHelper == null) {
                //通过数据库获取操作实例，相当于初始化数据库
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }
            QueryBuilder<BiBean, Integer> builder = mDBHelper.<Dao<BiBean, Integer>, BiBean>getDao(BiBean.class).queryBuilder();

            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "time_stamp:" + currentTime + "-" + timeoutSecond + "=" + (currentTime - timeoutSecond));
            // Example: currentTime 5000 and timeoutSecond 1000 select up to 100 rows with
            // time_stamp < 4000 and the given tag.
            List<BiBean> list = builder.limit(maxCount).where().lt("time_stamp", currentTime - timeoutSecond).and().eq("tag", tag).query();
            if (list != null && list.size() > 0) {
                LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format(Locale.getDefault(), "remove timeout data time%d ,removeCount%d", (currentTime - timeoutSecond), list.size()));
                // Nested counted call; the count stays above zero, so the shared helper survives
                // until this method's own finally.
                deleteBiBeanByAllObject(list);
            } else {
                LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format(Locale.getDefault(), "null remove timeout data time%d ,removeCount%d", (currentTime - timeoutSecond), list.size()));
            }

        } catch (Exception e) {
            e.printStackTrace();
            // The finally block still runs before this false is returned, so the reference count
            // stays balanced.
            return false;
        } finally {
            releaseHelper();
        }

        return true;
    }

    /**
     * Deletes by primary key; a missing id is not treated as an error.
     */
    public synchronized void deleteBiBeanById(int id) {
        addRef();
        try {
            if (mDBHelper == null) {
                //通过数据库获取操作实例，相当于初始化数据库
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }
            Dao<BiBean, Integer> dao = mDBHelper.getDao(BiBean.class);
            dao.deleteById(id);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
    }

    /**
     * Deletes a single BiBean through the batch mechanism; a SQLException raised inside the task
     * is printed there and does not reach the outer catch.
     */
    public synchronized void deleteBiBeanByObject(final BiBean obj) {
        addRef();
        try {
            if (mDBHelper == null) {
                //通过数据库获取操作实例，相当于初始化数据库
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }
            final Dao<BiBean, Integer> mDao = mDBHelper.getDao(BiBean.class);
            mDao.callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() {
                    try {
                        mDao.delete(obj);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
    }

    /**
     * Deletes the given rows as one batch; null or empty input does nothing.
     */
    public synchronized void deleteBiBeanByAllObject(final List<BiBean> objList) {
        addRef();
        try {
            if (mDBHelper == null) {
                //通过数据库获取操作实例，相当于初始化数据库
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }
            final Dao<BiBean, Integer> mDao = mDBHelper.getDao(BiBean.class);
            mDao.callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() {
                    try {
                        // Guards the bulk delete so that an empty or null list never reaches the
                        // DAO.
                        if (objList != null && objList.size() > 0) {
                            mDao.delete(objList);
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
    }

    /**
     * Fills in fpid on every BiBean row that has none, so records stored before an fpid was known
     * get linked to it; rows that already have an fpid are left unchanged, and failures are
     * ignored without logging.
     */
    public synchronized void updateFpid(String fpid) {
        addRef();
        try {
            if (mDBHelper == null) {
                //通过数据库获取操作实例，相当于初始化数据库
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }
            UpdateBuilder<BiBean, Integer> updateBuilder = mDBHelper.<Dao<BiBean, Integer>, BiBean>getDao(BiBean.class).updateBuilder();
            // The isNull condition is what limits the update to rows without an fpid.
            updateBuilder.where().isNull("fpid");
            updateBuilder.updateColumnValue("fpid", fpid);
            updateBuilder.update();

        } catch (Exception e) {
        } finally {
            releaseHelper();
        }
    }

    /**
     * Lists social users matching both currentFpid and socialType.
     */
    public synchronized List<SocialUserBean> getAllSocialUserByFpid(String fpid, String socialType) {
        addRef();
        try {
            if (mDBHelper == null) {
                //通过数据库获取操作实例，相当于初始化数据库
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }
            QueryBuilder<SocialUserBean, Integer> builder = mDBHelper.<Dao<SocialUserBean, Integer>, SocialUserBean>getDao(SocialUserBean.class).queryBuilder();
            builder.where().eq("currentFpid", fpid).and().eq("socialType", socialType);
            return builder.query();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }

        // On error this query returns null, unlike the BiBean queries, which return an empty list,
        // so callers must check for null.
        return null;
    }

    /**
     * Looks up one social user by currentFpid, sid and socialType, and takes the first row if
     * several match.
     */
    public synchronized SocialUserBean getSocialUserBySid(String currentFpid, String sid, String socialType) {
        addRef();
        SocialUserBean bean = null;
        try {
            if (mDBHelper == null) {
                //通过数据库获取操作实例，相当于初始化数据库
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }
            QueryBuilder<SocialUserBean, Integer> qb = mDBHelper.<Dao<SocialUserBean, Integer>, SocialUserBean>getDao(SocialUserBean.class).queryBuilder();
            qb.where().eq("currentFpid", currentFpid).and().eq("sid", sid).and().eq("socialType", socialType);
            List<SocialUserBean> userlist = qb.query();
            if (userlist != null && userlist.size() > 0) {
                // With duplicate rows, the first row the query returns is used and the others are
                // ignored.
                bean = userlist.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }

        return bean;
    }

    /**
     * 增加用户
     *
     * @param userinfo
     */
    public synchronized void addSocialUser(SocialUserBean userinfo) {
        addRef();
        try {
            if (mDBHelper == null) {
                //通过数据库获取操作实例，相当于初始化数据库
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }

            //通过dao操作数据库
            Dao<SocialUserBean, Integer> userDao = mDBHelper.getDao(SocialUserBean.class);

            // A nested counted lookup by the fpid column, not currentFpid, decides whether this is
            // an update or a first insert.
            SocialUserBean history = getUserHistoryById(userinfo.getFpid());
            // When a row with this fpid exists, createOrUpdate overwrites the row whose id matches
            // userinfo.
            if (history != null) {
                //更新history
                userDao.createOrUpdate(userinfo);
            } else {
                // When no row has this fpid, a new row is inserted, unless one with the same id
                // already exists.
                userDao.createIfNotExists(userinfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
    }

    /**
     * Batch version of addSocialUser, with the same history check for each user.
     */
    public synchronized void addSocialUsers(final List<SocialUserBean> users) {
        addRef();
        try {
            if (mDBHelper == null) {
                //通过数据库获取操作实例，相当于初始化数据库
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }

            //通过dao操作数据库
            final Dao<SocialUserBean, Integer> mUserBeanDao = mDBHelper.getDao(SocialUserBean.class);
            mUserBeanDao.callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() {
                    for (SocialUserBean userinfo : users) {
                        String fpid = userinfo.getFpid();
                        // Each lookup is a nested counted call that reuses the helper opened by
                        // this method.
                        SocialUserBean history = getUserHistoryById(fpid);
                        try {
                            if (history != null) {
                                //更新history
                                mUserBeanDao.createOrUpdate(userinfo);
                            } else {
                                mUserBeanDao.createIfNotExists(userinfo);
                            }
                        } catch (SQLException e) {
                            // A failure for one user is printed and the loop carries on with the
                            // remaining users.
                            e.printStackTrace();
                        }
                    }
                    return null;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
    }

    /**
     * Returns the first SocialUserBean whose fpid column equals the argument, or null when there
     * is no match or on error.
     */
    public synchronized SocialUserBean getUserHistoryById(String fpid) {
        addRef();
        try {
            if (mDBHelper == null) {
                //通过数据库获取操作实例，相当于初始化数据库
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }
            QueryBuilder<SocialUserBean, Integer> builder = mDBHelper.<Dao<SocialUserBean, Integer>, SocialUserBean>getDao(SocialUserBean.class).queryBuilder();
            // Matches the fpid column, while the other social-user queries match currentFpid.
            List<SocialUserBean> list = builder.where().eq("fpid", fpid).query();
            if (list != null && list.size() > 0) {
                return list.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
        return null;
    }

    /**
     * Deletes every social user with this currentFpid and socialType; returns true even when no
     * row matched.
     */
    public synchronized boolean deleteSocialUser(String fpid, String socialType) {
        addRef();
        try {
            if (mDBHelper == null) {
                //通过数据库获取操作实例，相当于初始化数据库
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }

            Dao<SocialUserBean, Integer> dao = mDBHelper.getDao(SocialUserBean.class);
            // Returning from inside try still runs finally, so the reference taken above is
            // released.
            if (dao == null) {
                return false;
            }
            DeleteBuilder<SocialUserBean, Integer> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where().eq("currentFpid", fpid).and().eq("socialType", socialType);
            // One DELETE statement removes all matching rows.
            deleteBuilder.delete();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            releaseHelper();
        }

        return true;
    }

    /****************************************支付数据相关操作********************************************/
    public synchronized <T> void addDBPayObject(Class<T> clazz, T obj) {
        // Stores any mapped class in its own table, inserting a new row or updating the one with
        // the same id.
        try {
            addRef();
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format(Locale.getDefault(), "addDBObject class:%s bean:%s", clazz.getName(), obj.toString()));

            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }
            Dao<T, Integer> dao = mDBHelper.getDao(clazz);
            // createOrUpdate uses the object's id field to choose between insert and update.
            dao.createOrUpdate(obj);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
    }

    /**
     * Returns the newest row of clazzType whose columnName equals columnValue, or null.
     */
    public synchronized <T> T getDBPayObject(Class<T> clazzType, String columnName, String columnValue) {
        addRef();
        T obj = null;

        try {
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format(Locale.getDefault(), "getDBPayObject class:%s columnName:%s columnValue:%s", clazzType.getName(), columnName, columnValue));

            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }
            QueryBuilder<T, Integer> queryBuilder = mDBHelper.<Dao<T, Integer>, T>getDao(clazzType).queryBuilder();
            // Sorting by id descending with limit 1 picks the row with the highest id, which is
            // treated as the newest, when several rows match.
            List<T> list = queryBuilder.orderBy("id", false).limit(1L).where().eq(columnName, columnValue).query();

            if (list != null && list.size() > 0) {
                obj = list.get(0);
            }
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "getDBObject:" + obj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
        return obj;
    }


    /**
     * The table touched is always PayThroughCargo; obj is used only for its class name in the
     * first log line.
     */
    public synchronized <T> void deleteDBPayObject(T obj, final String columnName, final String columnValue) {
        addRef();
        try {
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format(Locale.getDefault(), "deleteDBPayObject class:%s columnName:%s columnValue:%s", obj.getClass().getName(), columnName, columnValue));

            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }
            // The DAO is fixed to PayThroughCargo whatever type T is.
            final Dao<PayThroughCargo, Integer> dao = mDBHelper.getDao(PayThroughCargo.class);
            dao.callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() {
                    try {
                        // Finds every matching row first, so each deleted row can be logged
                        // afterwards.
                        List<PayThroughCargo> list = dao.queryBuilder().where().eq(columnName, columnValue).query();
                        dao.delete(list);
                        // Writes one report-log entry per deleted row, built from that row's
                        // values.
                        if (list != null && list.size() > 0) {
                            for (PayThroughCargo bean : list) {
                                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGNormalReportLog.DB_MODULE)
                                        .logLevel(CGLog.LogLevel.d)
                                        .methodName("deleteDBObject")
                                        .logs(String.format(Locale.getDefault(), "delete through cargo:%s", bean.toString()))
                                        .build());
                            }
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
    }

    /****************************************多语言相关数据库操作**************************************/
    public synchronized boolean languageStrHasExist(String md5, String langCode) {
        // Returns true when at least one string row matches both the md5 and the language code;
        // returns false when none matches or on error.
        addRef();
        try {
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("languageStrHasExist md5:%s langCode:%s", md5, langCode));
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }
            QueryBuilder<StringValuesBean, Integer> queryBuilder = mDBHelper.<Dao<StringValuesBean, Integer>, StringValuesBean>getDao(StringValuesBean.class).queryBuilder();
            // Limit 1 is used because only whether a row exists matters here, not which row it is.
            List<StringValuesBean> list = queryBuilder.orderBy("id", false).limit(1L).where().eq("language_md5", md5).and().eq("language_code", langCode).query();

            // Leaving here still runs the finally block, so the helper reference is released.
            return list.size() > 0 ? true : false;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }

        return false;
    }

    /**
     * Returns the first string row for this md5 and language code, or null.
     */
    public synchronized StringValuesBean getStringBean(String md5, String langcode) {
        addRef();
        try {
            if (mDBHelper == null) {
                //通过数据库获取操作实例，相当于初始化数据库
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }
            QueryBuilder<StringValuesBean, Integer> builder = mDBHelper.<Dao<StringValuesBean, Integer>, StringValuesBean>getDao(StringValuesBean.class).queryBuilder();
            // Both the md5 and the code must match; rows stored for the same md5 under other
            // languages are ignored.
            List<StringValuesBean> list = builder.where().eq("language_md5", md5).and().eq("language_code", langcode).query();
            if (list != null && list.size() > 0) {
                return list.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }

        return null;
    }

    /**
     * Inserts a language string, or updates the row with the same id.
     */
    public synchronized void addStringBean(StringValuesBean srvbean) {
        try {
            addRef();
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "addStringBean");
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), CGDBHelper.class);
            }
            Dao<StringValuesBean, Integer> dao = mDBHelper.getDao(StringValuesBean.class);
            // Identity is by id only, so saving a new bean with the same md5 and code and no
            // matching id adds another row.
            dao.createOrUpdate(srvbean);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }

    }

    /**
     * Counts operations currently using the helper, including nested calls; releaseHelper() closes
     * the helper only when this count reaches zero.
     */
    private AtomicInteger mAtomicInteger = new AtomicInteger(0);

    /**
     * Must be paired with exactly one releaseHelper(); every method above does this in its finally
     * block.
     */
    private void addRef() {
        mAtomicInteger.incrementAndGet();
    }

    /**
     * Example: an outer call raises the count to 1 and a nested call raises it to 2. The nested
     * release drops it to 1 and keeps the helper. The outer release drops it to 0, which releases
     * the helper and clears the field.
     */
    private void releaseHelper() {
        int count;
        // The check above zero stops a release without a matching addRef from pushing the count
        // negative.
        if (mAtomicInteger.get() > 0) {
            count = mAtomicInteger.getAndDecrement();
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "DB HELPER count:" + count);
        }
        // Checked again after the decrement, so the call that brings the count to zero is the one
        // that closes the helper.
        if (mAtomicInteger.get() == 0) {
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "DB HELPER releaseHelper");
            OpenHelperManager.releaseHelper();
            // Clearing the field makes the next operation fetch a fresh helper from
            // OpenHelperManager instead of reusing a released one.
            mDBHelper = null;
        }
    }


}
