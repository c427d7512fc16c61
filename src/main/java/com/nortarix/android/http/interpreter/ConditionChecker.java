/*
 * Decides whether every condition string of a LocalActionDto holds, and reports the outcome
 * through a CheckFinishCallback as VALUE_TRUE, VALUE_FALSE or VALUE_OVERTIME. The constructor uses
 * CheckerFactory to turn each string, such as "same|logged_in=1", into a checker object, keeping
 * synchronous checkers ahead of asynchronous ones. startCheckAsync runs the synchronous checkers
 * in place and stops at the first failure. It then hands the rest to InnerAsyncChecker, which
 * collects their results on a Handler and races them against a timeout. prepareCheck can do the
 * same work ahead of time and cache the result, so a later startCheckAsync answers at once or
 * waits for the pending run.
 */
package com.nortarix.android.http.interpreter;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.bean.LocalActionDto;
import com.nortarix.android.cache.ChannelDataCache;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.LocalActionsHelper;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.Util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 根据LocalActionDto定义的conditions 对象，检查各条件是否满足
 */
public class ConditionChecker {

    private final static String TAG = "ConditionChecker";

    public static final String ACTION_OP_EQUAL = "=";
    public static final String ACTION_OP_GREATER = ">";
    public static final String ACTION_OP_LESS = "<";

    private static final int MSG_ASYNC_CHECK_FINISH = 1001;
    private static final int MSG_ASYNC_CHECK_OVERTIME = 1002;

    /**
     * Milliseconds an asynchronous run may take before VALUE_OVERTIME is reported; it is copied
     * into mTotalOverTime.
     */
    private static final int TIME_DEFAULT_OVERTIME = 5000;

    public static final int VALUE_TRUE = 1;
    public static final int VALUE_FALSE = 0;
    /**
     * VALUE_TRUE and VALUE_FALSE are passed as checkResult after checking, while VALUE_OVERTIME
     * only comes from the timeout message in InnerAsyncChecker.
     */
    public static final int VALUE_OVERTIME = -1;

    /**
     * 存放BaseChecker子类对象
     */
    private ArrayList<BaseChecker> mCheckers = new ArrayList<BaseChecker>();

    private LocalActionDto mActionDto;

    /**
     * Set by init when at least one built checker reported isAsync at construction time.
     */
    boolean mContainsAsycnChecker = false;

    /**
     * Maps "category.func", with func lowercased, to the string form of a passing numeric value,
     * e.g. "same.logged_in" to "1"; only NumberValueChecker writes to it, and the same map is
     * handed to every callback.
     */
    private HashMap<String, Object> mConditionCheckResult = new HashMap<String, Object>();

    /**
     * 条件检查完成的回调接口
     */
    private CheckFinishCallback mCheckFinishCallback = null;

    /**
     * Timeout in milliseconds used both for the Handler's overtime message and for isOverTime;
     * nothing in this class changes it after construction.
     */
    private long mTotalOverTime = TIME_DEFAULT_OVERTIME;

    /**
     * Set just before asynchronous checkers start; isOverTime measures elapsed time from it.
     */
    private long mStartCheckTime;
    private String[] mConditions;

    private int mChannelDetailDtoId;

    /**
     * channelDetailDtoId feeds the channel checkers, which treat zero or a negative id as no
     * channel. When actionDto.conditions is null, no checkers are built and a check reports
     * VALUE_TRUE.
     */
    public ConditionChecker(int channelDetailDtoId, LocalActionDto actionDto) {
        mChannelDetailDtoId = channelDetailDtoId;
        mActionDto = actionDto;
        if(actionDto.conditions != null) {
            init(this, actionDto.conditions);
        }
    }

    /**
     * 通过conditions定义初始化，创建特定的checker子类对象，放入mCheckers
     * @param checker
     * @param conditions
     */
    private void init(ConditionChecker checker,String[] conditions) {
        mConditions = conditions;
        if(mConditions != null && mConditions.length >0) {
            for(String condition : mConditions) {
                // Returns null for strings it cannot parse or does not know, so those conditions
                // are skipped instead of failing the whole check.
                BaseChecker baseChecker = CheckerFactory.getChecker(checker, condition);
                if(baseChecker != null) {
                    if(baseChecker.isAsync()) {
                        // Asynchronous checkers go to the end and synchronous ones to the front,
                        // so every synchronous test runs before any network request starts.
                        // Inserting at index 0 reverses the order of the synchronous checkers
                        // among themselves.
                        mCheckers.add(baseChecker);
                        mContainsAsycnChecker = true;
                    }else {
                        mCheckers.add(0,baseChecker);
                    }

                }
            }
        }
    }

    /**
     * mIsPreparing is true while a prepareCheck run is in flight and mIsPrepared once it has
     * finished; mResult then holds that run's outcome.
     */
    protected boolean mIsPrepared, mIsPreparing;
    protected int mResult;

    /**
     * 触发条件检查
     */
    public void prepareCheck() {
        // Runs at most once per instance; calls made while preparing or after preparing are
        // ignored.
        if(!mIsPrepared && !mIsPreparing) {
            mIsPreparing = true;
            startCheckAsync(new CheckFinishCallback() {
                @Override
                public void onCheckFinish(int checkResult, LocalActionDto actionDto,
                        HashMap<String, Object> conditionCheckResult) {
                    // Records the result and the flags, then forwards to whatever callback
                    // mCheckFinishCallback holds at that moment. A startCheckAsync call made while
                    // preparing replaces that callback.
                    mIsPrepared = true;
                    mIsPreparing = false;
                    mResult = checkResult;
                    if(mCheckFinishCallback != null) {
                        mCheckFinishCallback.onCheckFinish(checkResult,actionDto,conditionCheckResult);
                    }
                }
            });
        }
    }

    /**
     * 调用多条件中各checker的match()方法进行检查
     * @param checkFinishCallback 检查完成的回调
     * @return 是否进行异步检查
     */
    public boolean startCheckAsync(CheckFinishCallback checkFinishCallback) {
        // Returns true when the result will arrive later, and false when the callback has already
        // been called or nothing will be reported.
        boolean bIsAsync = false;
        if(mIsPrepared) {
            // 预处理过
            if(checkFinishCallback != null) {
                // A prepared result is replayed synchronously, together with the cached result
                // map.
                checkFinishCallback.onCheckFinish(mResult, mActionDto, mConditionCheckResult);
            }
        }else if(mIsPreparing) {
            // 等待预处理返回结果
            mCheckFinishCallback = checkFinishCallback;
            // Only the latest caller is kept; the in-flight run delivers to it when done.
            bIsAsync = true;
        }else {
            // 等待预处理
            if(checkFinishCallback == null) {
                // With no callback, nothing is checked and false is returned.
                LogUtils.e(TAG, "call back is null, return");
            }else {
                mCheckFinishCallback = checkFinishCallback;

                InnerAsyncChecker asyncChecker = null;

                if(mCheckers != null && mCheckers.size()>0) {
                    LogUtils.d(TAG,"startCheckAsync start");
                    for(BaseChecker checker:mCheckers) {
                        if(!checker.isAsync()) {  //同步检查
                            // The first failing synchronous checker ends the check with
                            // VALUE_FALSE. Because init placed synchronous checkers first, no
                            // asynchronous checker has been queued yet, so false is returned.
                            if(!checker.match()) {
                                mCheckFinishCallback.onCheckFinish(VALUE_FALSE, mActionDto, mConditionCheckResult);
                                LogUtils.d(TAG,"startCheckAsync false on " + checker);
                                return bIsAsync;
                            }
                        }else {  //异步检查
                            bIsAsync = true;
                            if(asyncChecker == null) {
                                asyncChecker = new InnerAsyncChecker();
                            }
                            asyncChecker.addAsyncChecker(checker);
                        }
                    }

                    // With asynchronous checkers, the final callback comes later from
                    // InnerAsyncChecker's Handler; otherwise every synchronous check has passed.
                    if(asyncChecker != null) {  //调用异步检查
                        mStartCheckTime = System.currentTimeMillis();
                        asyncChecker.startCheck();
                    }else {
                        checkFinishCallback.onCheckFinish(VALUE_TRUE, mActionDto, mConditionCheckResult);
                    }
                }else {
                    // An empty checker list counts as a pass.
                    checkFinishCallback.onCheckFinish(VALUE_TRUE, mActionDto, mConditionCheckResult);
                }
            }
        }
        return bIsAsync;
    }

    public boolean isOverTime() {
        // True once more than mTotalOverTime milliseconds (5000 by default) have passed since
        // mStartCheckTime, which is set only when an asynchronous run starts.
        return System.currentTimeMillis() - mStartCheckTime > mTotalOverTime;
    }

    /**
     * CheckerFactorty根据不同的category和func创建的子类对象，在startCheckAsync中调用其match()方法进行检测
     */
    private abstract class BaseChecker {
        protected String mCategory;
        protected String mFunc;
        protected String mOp;
        protected String mValue;
        /**
         * Each subclass constructor sets this flag; init and startCheckAsync read it to route the
         * checker.
         */
        protected boolean mIsAsync;  //是否异步检查
        /**
         * Set by InnerAsyncChecker.startCheck before match() is called; asynchronous match()
         * implementations report their result through it.
         */
        protected AsyncCheckCallback mFinishCallback;
        public BaseChecker(String category, String func, String op, String value) {
            mCategory = category;
            mFunc = func;
            mOp = op;
            mValue = value;
        }

        public abstract boolean match();   // 是否满足触发条件判断

        public void setAsyncCallback(AsyncCheckCallback callback) {
            mFinishCallback = callback;
        }

        public boolean isAsync() {
            return mIsAsync;
        }

        /**
         * Maps the operator to the sign that compareTo returns when the condition holds: "=" gives
         * 0, ">" gives 1 and "<" gives -1. Any other operator also gives 0 and is therefore
         * treated as equality.
         */
        public int parseOp() {
            int opValue = 0;
            if(ACTION_OP_EQUAL.equals(mOp)) {
                opValue = 0;
            }else if(ACTION_OP_GREATER.equals(mOp)) {
                opValue = 1;
            }else if(ACTION_OP_LESS.equals(mOp)) {
                opValue = -1;
            }
            return opValue;
        }

        public String toString() {
            return getClass().getSimpleName() + ": " + mCategory + "|" + mFunc + mOp + mValue;
        }
    }

    private static class ConditionName {
        public String category;
        public String func;

        public ConditionName(String category, String func) {
            this.category = category;
            this.func = func;
        }

        public static ConditionName parse(String name) {
            ConditionName conditionName = null;
            if(name.contains("|")) {
                // Splits at the first "|", so "same|logged_in" gives category "same" and func
                // "logged_in"; a name without "|" yields null.
                conditionName = new ConditionName(name.substring(0,name.indexOf("|")) , name.substring(name.indexOf("|") + 1 , name.length()));
            }

            return conditionName;
        }

        @Override
        public boolean equals(Object o) {
            boolean ret = false;
            if(o != null && o instanceof ConditionName) {
                ConditionName n = (ConditionName) o;
                // A null func on either side matches any func within the same category.
                if(TextUtils.equals(category,n.category)
                        && (func == null || n.func == null || TextUtils.equals(func, n.func))) {
                    ret = true;
                }
            }
            return ret;
        }

        @Override
        public int hashCode() {
            // Uses the category alone when func is empty, otherwise "category|func", the same form
            // the condition strings use.
            String hashStr = category;
            if(!TextUtils.isEmpty(func)) {
                hashStr += "|" + func;
            }
            return hashStr.hashCode();
        }
    }

    /**
     * 放在checkers里的checker类定义，必须实现getConditionValue()方法返回检查值，在match()中进行检查
     * @param <T>
     */
    private abstract class NumberValueChecker<T extends Number> extends BaseChecker {
        public NumberValueChecker(String category, String func, String op, String value) {
            super(category, func, op, value);
            // Values come from local state, so these checkers run synchronously unless a subclass
            // constructor changes the flag.
            mIsAsync = false;
        }

        @SuppressWarnings("unchecked")
        public boolean match() {
            boolean ret = false;
            T v1 = getConditionValue();
            LogUtils.d(TAG,this + " condition value = " + v1);
            int compareRes = parseOp();
            String v1Str = null;
            if(v1 instanceof Integer) {
                // compareTo yields -1, 0 or 1, which is compared with parseOp's code. For example,
                // "same|version>400" gives parseOp 1, and 448 compared with 400 gives 1, so the
                // condition holds. A value that does not parse as the matching number type throws
                // NumberFormatException.
                ret = (compareRes == ((Integer) v1).compareTo(Integer.parseInt(mValue)));
                v1Str = Integer.toString(((Integer) v1).intValue());
            }else if(v1 instanceof Double) {
                ret = (compareRes == ((Double) v1).compareTo(Double.parseDouble(mValue)));
                v1Str = Double.toString(((Double) v1).doubleValue());
            }else if(v1 instanceof Float) {
                ret = (compareRes == ((Float) v1).compareTo(Float.parseFloat(mValue)));
                v1Str = Float.toString(((Float) v1).floatValue());
            }
            // Only passing values are recorded; a value type other than Integer, Double or Float
            // never passes.
            if(ret) {
                mConditionCheckResult.put(mCategory + "." + (mFunc != null ? mFunc.toLowerCase():""), v1Str);
            }

            LogUtils.d(TAG,this + " result = " + ret);

            return ret;
        }

        public abstract T getConditionValue();
    }

    private static class CheckerFactory {
        /**
         * Keys are ConditionName pairs, so lookups go through its equals and hashCode; each entry
         * names the inner class to build.
         */
        private static HashMap<ConditionName, Class> sConstructMap = new HashMap<ConditionName, Class>();

        static {
            sConstructMap.put(new ConditionName("same", "logged_in"), CheckerLogIn.class);
            sConstructMap.put(new ConditionName("channel_check", "written_count"), CheckerChannelWrittenCount.class);
            sConstructMap.put(new ConditionName("channel_check", "is_booked"), CheckerChannelBooked.class);
            sConstructMap.put(new ConditionName("same", "ios"), CheckerIos.class);
            sConstructMap.put(new ConditionName("same", "android"), CheckerAndroid.class);
            sConstructMap.put(new ConditionName("same", "version"), CheckerVersion.class);
            sConstructMap.put(new ConditionName("same", "uid"), CheckerUid.class);
            sConstructMap.put(new ConditionName("same", "profile_empty"), CheckerProfileEmpty.class);
            sConstructMap.put(new ConditionName("my", "last_show_time"), CheckerLastShowTime.class);

        }

        public static void init() {

        }

        @SuppressWarnings("unchecked")
        public static final BaseChecker getChecker(ConditionChecker instance, String condition) {
            BaseChecker ret = null;
            // Yields [name, operator, value], or null when the string cannot be split.
            String[] parseRes = parseCondition(condition);

            if(parseRes != null && parseRes.length > 0) {
                String func = parseRes[0];
                ConditionName name = ConditionName.parse(func);
                if(name != null && sConstructMap.containsKey(name)) {
                    try {
                        Class<?> c = Class.forName(sConstructMap.get(name).getName());
                        Constructor[] cs = c.getConstructors();
                        for(Constructor constructor:cs) {
                            LogUtils.d(TAG,"cc");
                        }
                        // The inner checker classes are non-static, so their constructors take the
                        // enclosing ConditionChecker as a hidden first parameter, supplied here as
                        // instance. Any reflection failure is logged and null is returned.
                        Constructor<?> constructor = c.getConstructor(ConditionChecker.class,String.class,String.class,String.class,String.class);
                        ret = (BaseChecker) constructor.newInstance(instance,name.category,name.func,parseRes[1],parseRes[2]);
                    } catch (NoSuchMethodException e) {
                        LogUtils.e(TAG, e.getMessage(), e);
                    } catch (InstantiationException e) {
                        LogUtils.e(TAG, e.getMessage(), e);
                    } catch (IllegalAccessException e) {
                        LogUtils.e(TAG, e.getMessage(), e);
                    } catch (InvocationTargetException e) {
                        LogUtils.e(TAG, e.getMessage(), e);
                    } catch (ClassNotFoundException e) {
                        LogUtils.e(TAG, e.getMessage(), e);
                    }
                }else {
                    // Unknown names are logged and return null, so init drops them.
                    LogUtils.e(TAG, "unsupport condition func name!!!");
                }

            }
            return ret;
        }

        /**
         * 将条件拆分为 名称、比较符、值 三部分
         */
        private static String[] parseCondition(String condition) {
            String[] ret = null;
            if(!TextUtils.isEmpty(condition)) {
                // Splitting on any one operator character must give exactly two parts.
                // "same|logged_in=1" gives "same|logged_in" and "1", and the operator is the text
                // between them, "=". Two-character operators such as ">=" split into three parts
                // and yield null.
                String[] sret = condition.split("[=><]");
                if(sret != null && sret.length == 2) {
                    ret = new String[]{sret[0],condition.substring(sret[0].length(), condition.indexOf(sret[1])),sret[1]};
                }
            }
            return ret;
        }
    }

    // 是否登录
    @Checker(category = "same",func = "logged_in")
    private class CheckerLogIn extends NumberValueChecker<Integer> {
        public CheckerLogIn(String category, String func, String op, String value) {
            super(category, func, op, value);
        }

        public Integer getConditionValue() {
            // Gives 1 when logged in and 0 otherwise, so "same|logged_in=1" requires a login.
            return LocalUserInfoUtils.isLogin() ? 1 : 0;
        }
    }

    // 是否书写
    @Checker(category = "channel_check",func = "written_count")
    private class CheckerChannelWrittenCount extends BaseChecker {
        public CheckerChannelWrittenCount(String category, String func, String op, String value) {
            super(category, func, op, value);
            // Whether the server is asked is fixed at construction. Without a login or a positive
            // channel id, the checker is synchronous and its match fails.
            if(LocalUserInfoUtils.isLogin() && mChannelDetailDtoId > 0) {
                mIsAsync = true;
            }else {
                mIsAsync = false;
            }
        }

        @Override
        public boolean match() {
            boolean ret = false;
            if(mIsAsync) {
                // true only means the request was sent; InnerAsyncChecker ignores the return value
                // and waits for mFinishCallback.
                ret = true;
                final String userId = String.valueOf(LocalUserInfoUtils.getUserInfo().getUserId());
                final String channelId = String.valueOf(mChannelDetailDtoId);
                // For user 7 and channel 12, the path is "/user/7/channel/12/senses/count".
                SameApplication.sameApp.mHttp.getEmptyDto(String.format("/user/%s/channel/%s/senses/count", userId, channelId), new HttpAPI.Listener<BaseDto>() {
                    public void onSuccessRaw(JsonElement jo, String detail) {
                        super.onSuccessRaw(jo, detail);
                        int count = Util.travelJSON(jo, "count").getAsInt();
                        LogUtils.d(TAG,"sense/count/ count = " + count);
                        // compareInteger uses the same -1, 0, 1 sign convention as parseOp, so
                        // "channel_check|written_count>0" passes when the count is at least 1.
                        boolean bMatch = (parseOp() == compareInteger(count, Integer.parseInt(mValue)));
                        int matchResult = bMatch ? VALUE_TRUE : VALUE_FALSE;
                        LogUtils.d(TAG,CheckerChannelWrittenCount.this + " result = " + matchResult);
                        // Goes to the AsyncCheckCallback from startCheck, which posts the result
                        // to InnerAsyncChecker's Handler. If onSuccessRaw is never called, no
                        // result is posted and only the timeout ends the run.
                        mFinishCallback.onCheckFinish(CheckerChannelWrittenCount.this, matchResult);
                    };
                });
            }else {
                LogUtils.d(TAG,this + " false on not login or illegal id ");
            }
            return ret;
        }
    }

    // 是否已订阅频道
    @Checker(category = "channel_check",func = "is_booked")
    private class CheckerChannelBooked extends NumberValueChecker<Integer> {

        public CheckerChannelBooked(String category, String func, String op, String value) {
            super(category, func, op, value);
            mIsAsync = false;
        }

        @Override
        public Integer getConditionValue() {
            int result = 0;
            // A non-positive channel id counts as not booked.
            if(mChannelDetailDtoId > 0) {
                result = ChannelDataCache.isChannelBook(mChannelDetailDtoId + "") ? 1 : 0;
            }else {
                result = 0;
            }
            LogUtils.d(TAG, this + " result = " + result);
            return result;
        }
    }

    @Checker(category = "same",func = "ios")
    private class CheckerIos extends NumberValueChecker<Integer>{
        public CheckerIos(String category, String func, String op, String value) {
            super(category, func, op, value);
        }

        @Override
        public Integer getConditionValue() {
            // A constant on this platform, so "same|ios=1" always fails here, while the android
            // checker's constant 1 makes "same|android=1" pass.
            return 0;
        }
    }

    @Checker(category = "same",func = "android")
    private class CheckerAndroid extends NumberValueChecker<Integer>{
        public CheckerAndroid(String category, String func, String op, String value) {
            super(category, func, op, value);
        }

        @Override
        public Integer getConditionValue() {
            return 1;
        }
    }

    // 版本号
    @Checker(category = "same",func = "version")
    private class CheckerVersion extends NumberValueChecker<Integer> {
        public CheckerVersion(String category, String func, String op, String value) {
            super(category, func, op, value);
        }

        public Integer getConditionValue() {
            // A fixed number compared against the condition's value; for example,
            // "same|version<500" passes.
            return 448;
        }
    }

    // 用户id
    @Checker(category = "same",func = "uid")
    private class CheckerUid extends NumberValueChecker<Integer> {

        public CheckerUid(String category, String func, String op, String value) {
            super(category, func, op, value);
        }

        public Integer getConditionValue() {
            // The id is narrowed from long to int before the comparison.
            return (int) LocalUserInfoUtils.getSharedInstance().getUserId();
        }

    }

    // 用户基础信息
    @Checker(category = "same",func = "profile_empty")
    private class CheckerProfileEmpty extends NumberValueChecker<Integer> {

        public CheckerProfileEmpty(String category, String func, String op, String value) {
            super(category, func, op, value);
        }

        public Integer getConditionValue() {
            return LocalUserInfoUtils.getSharedInstance().isProfileEmpty() ? 1 : 0;
        }
    }

    @Checker(category = "my", func = "last_show_time")
    private class CheckerLastShowTime extends BaseChecker {
        public CheckerLastShowTime(String category, String func, String op, String value) {
            super(category, func, op, value);
        }

        @Override
        public boolean match() {
            // Time elapsed since this action last appeared, in milliseconds, converted to whole
            // seconds on the next line.
            long timelong = LocalActionsHelper.getAppearanceTimeToNow(mActionDto.getId());
            int second = (int) (timelong / 1000);

            int v2 = 0;

            // The value is either "H:M" or plain seconds: "2:30" gives 2*3600+30*60 = 9000, and
            // "600" gives 600. With 9500 elapsed seconds and ">", compareTo yields 1, which equals
            // parseOp, so the condition passes. This checker writes nothing to
            // mConditionCheckResult.
            Pattern p = Pattern.compile("^(\\d+)\\:(\\d+)$");
            Matcher m = p.matcher(mValue);
            if(m.matches()) {
                v2 = Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60;
            }else {
                v2 = Integer.parseInt(mValue);
            }

            return parseOp() == ((Integer) second).compareTo(v2);
        }

    }

    /**
     * Runtime-retained type annotation carrying the same category and func as the factory map
     * entry; func defaults to "".
     */
    @Target({ ElementType.TYPE })
    @Retention(RetentionPolicy.RUNTIME)
    private @interface Checker {
        public String category();

        public String func() default "";
    }

    /**
     * Returns only -1, 0 or 1, so the result can be compared directly with parseOp.
     */
    private static int compareInteger(int i1, int i2) {
        if(i1 == i2) {
            return 0;
        }else if(i1 < i2) {
            return -1;
        }else {
            return 1;
        }
    }

    // 最后输出检查结果的回调接口
    public interface CheckFinishCallback {
        /**
         * checkResult is one of the VALUE_ constants; the map passed is the shared
         * mConditionCheckResult field itself.
         */
        public void onCheckFinish(int checkResult, LocalActionDto actionDto, HashMap<String, Object> conditionCheckResult);
    }

    // checker调用的异步检查回调接口
    private interface AsyncCheckCallback {
        /**
         * result is VALUE_TRUE or VALUE_FALSE, as sent by the asynchronous checker.
         */
        public void onCheckFinish(BaseChecker checker, int result);
    }

    private class InnerAsyncChecker {
        private ArrayList<BaseChecker> mAsyncChecker = new ArrayList<BaseChecker>();
        /**
         * Passing checkers collected so far; all have passed once its size equals that of
         * mAsyncChecker.
         */
        private ArrayList<BaseChecker> mSuccessChecker = new ArrayList<BaseChecker>();
        /**
         * Set by the first failure or by the timeout; after that, later results are ignored.
         */
        private boolean mIsFail = false;
        /**
         * Created with the no-argument Handler constructor, so messages are handled on the looper
         * of the thread that runs startCheckAsync, which serialises the counting below.
         */
        private Handler mHandler = new Handler() {
            public void handleMessage(Message msg) {
                if(msg.what == MSG_ASYNC_CHECK_FINISH) {
                    if(msg.arg1 == VALUE_TRUE) {
                        // 检查结果正确，计数+1
                        if(!mIsFail) {
                            mSuccessChecker.add((BaseChecker) msg.obj);

                            // 条件检查通过且未超时，返回检查成功
                            if(mSuccessChecker.size() == mAsyncChecker.size() && !isOverTime()) {
                                mCheckFinishCallback.onCheckFinish(VALUE_TRUE, mActionDto, mConditionCheckResult);
                                // Cancels the pending timeout so it cannot report a second
                                // verdict.
                                mHandler.removeMessages(MSG_ASYNC_CHECK_OVERTIME);
                            }
                        }
                    }else {
                        // 检查条件不满足，返回检查不符合
                        if(!mIsFail) {
                            mIsFail = true;
                            mCheckFinishCallback.onCheckFinish(VALUE_FALSE, mActionDto, mConditionCheckResult);
                            mHandler.removeMessages(MSG_ASYNC_CHECK_OVERTIME);
                        }
                    }
                }else if(msg.what == MSG_ASYNC_CHECK_OVERTIME) {
                    // Marks the run as failed so results still in flight are ignored, then reports
                    // VALUE_OVERTIME.
                    mIsFail = true;
                    mCheckFinishCallback.onCheckFinish(VALUE_OVERTIME, mActionDto, mConditionCheckResult);
                }
            };
        };

        public void addAsyncChecker(BaseChecker checker) {
            mAsyncChecker.add(checker);
        }

        /**
         * 通过AsyncCheckCallback 进行异步检查
         */
        private void startCheck() {
            final AsyncCheckCallback callback = new AsyncCheckCallback() {

                @Override
                public void onCheckFinish(BaseChecker checker, int result) {
                    // arg1 carries the result, where VALUE_TRUE means passed and anything else
                    // means failed, and obj carries the checker so passes can be counted.
                    mHandler.sendMessage(Message.obtain(mHandler, MSG_ASYNC_CHECK_FINISH, result, 0, checker));
                }
            };

            if(mAsyncChecker != null && mAsyncChecker.size() > 0) {
                for(BaseChecker checker : mAsyncChecker) {
                    checker.setAsyncCallback(callback);
                    // An asynchronous match() returns right after sending its request; its result
                    // comes back through the callback.
                    checker.match();
                }
            }
            // The timeout is scheduled after all requests have started; with the default 5000 ms,
            // a run still waiting after five seconds is answered with VALUE_OVERTIME.
            mHandler.sendEmptyMessageDelayed(MSG_ASYNC_CHECK_OVERTIME, mTotalOverTime);
        }
    }

}
