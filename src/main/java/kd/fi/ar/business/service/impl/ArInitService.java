/*
 * Sets up receivables initialization for a settlement organization and checks that organization's
 * readiness against the general ledger. initSet parses string ids and loads each referenced
 * record. It validates the period, the settlement model, the policy type and the bad-debt method,
 * the finish-initialization permission, and whether initialization has finished or opening or
 * business bills exist. It then saves an audited ar_policy record inside a transaction and reports
 * every outcome as a JSON object with issuccess plus errorMsg or successMsg. getInitEntryInfo
 * merges receivable, advance, bad-debt and business-bill opening details for an organization, and
 * reconcileSchemeAccountBookChk collects readiness errors into a JSON string. getInitEntity,
 * existBizBill and doInitSet are protected, so a subclass can change the entity checked, the bill
 * lookup and what is saved.
 */
package kd.fi.ar.business.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ar.business.baddebt.BaddebtHelper;
import kd.fi.ar.business.baddebt.impl.InitAsstactAdvancesAmtDetail;
import kd.fi.ar.business.baddebt.impl.InitAsstactBaddebtAmtDetail;
import kd.fi.ar.business.baddebt.impl.InitAsstactRecAmtDetail;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.PeriodHelper;
import kd.fi.arapcommon.init.IInitAsstactDetail;
import kd.fi.arapcommon.init.info.InitEntryInfo;

public class ArInitService {
    /** 结束初始化权限点 */
    private static final String PERMISSION_FINISH_INIT = "4730fc9f000005ae";
    /** 账簿类型 */
    private static final String BOOKSTYPE = "1";
    /**
     * Checks run in a fixed order and return on the first failure, so at most one errorMsg is
     * reported. A null or non-numeric id throws NumberFormatException, which the outer catch turns
     * into the generic setup-failed message; for example orgPK "abc" never reaches the
     * organization lookup.
     */
    public JSONObject initSet(String orgPK, String currencyPK, String exratetablePK,
        String periodtypePK, String startPeriodPK, String settleModel, String policytypePK, String baddebtpolicy){
        JSONObject result = new JSONObject();
        try {
            String initEntity = getInitEntity();
            //校验参数的合规性
            long orgId = Long.parseLong(orgPK);
            long currencyId = Long.parseLong(currencyPK);
            long exratetableId = Long.parseLong(exratetablePK);
            long periodtypeId = Long.parseLong(periodtypePK);
            long startPeriodId = Long.parseLong(startPeriodPK);
            // policytypePK is parsed only for ar_init, so for any other entity it may be null or
            // non-numeric without failing, and the id stays 0.
            long policytypeId = 0L;
            if("ar_init".equals(initEntity)){
                policytypeId = Long.parseLong(policytypePK);
            }
            // 结算组织
            DynamicObject orgDym = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
            if(orgDym == null){
                result.put("errorMsg", ResManager.loadKDString("结算组织不存在。", "InitService_0", "fi-arapcommon"));
                result.put("issuccess", false);
                return result;
            }
            // 结算币
            DynamicObject currencyDym =
                    BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
            if(currencyDym == null){
                result.put("errorMsg", ResManager.loadKDString("结算币不存在。", "InitService_1", "fi-arapcommon"));
                result.put("issuccess", false);
                return result;
            }
            // 汇率表
            DynamicObject exratetableDym = BusinessDataServiceHelper.loadSingleFromCache(exratetableId, "bd_exratetable");
            if(exratetableDym == null){
                result.put("errorMsg", ResManager.loadKDString("汇率表不存在。", "InitService_2", "fi-arapcommon"));
                result.put("issuccess", false);
                return result;
            }
            // 期间类型
            DynamicObject periodtypeDym = BusinessDataServiceHelper.loadSingleFromCache(periodtypeId, "bd_period_type");
            if(periodtypeDym == null){
                result.put("errorMsg", ResManager.loadKDString("期间类型不存在。", "InitService_3", "fi-arapcommon"));
                result.put("issuccess", false);
                return result;
            }
            // 会计期间
            DynamicObject startPeriodDym = BusinessDataServiceHelper.loadSingleFromCache(startPeriodId, "bd_period");
            if(startPeriodDym == null){
                result.put("errorMsg", ResManager.loadKDString("会计期间不存在。", "InitService_4", "fi-arapcommon"));
                result.put("issuccess", false);
                return result;
            }
            // Adjustment periods are refused as a start period.
            boolean isAdjustPeriod = startPeriodDym.getBoolean("isadjustperiod");
            if(isAdjustPeriod){
                result.put("errorMsg", ResManager.loadKDString("请传入非调整期的期间。", "InitService_5", "fi-arapcommon"));
                result.put("issuccess", false);
                return result;
            }
            // The period must belong to the passed period type; a period whose periodtype.id is 5
            // fails when periodtypePK is "6".
            long typeId = startPeriodDym.getLong("periodtype.id");
            if(typeId != periodtypeId){
                result.put("errorMsg", ResManager.loadKDString("期间与期间类型不匹配。", "InitService_6", "fi-arapcommon"));
                result.put("issuccess", false);
                return result;
            }
            // Only the exact strings "1" or "2" pass; null, empty, or padded values such as " 1"
            // are rejected.
            if(StringUtils.isEmpty(settleModel) || !"1".equals(settleModel) && !"2".equals(settleModel)){
                result.put("errorMsg", ResManager.loadKDString("结算模型参数传入值不符合规范，物料行结算传'1'，计划行结算传'2'。", "InitService_7", "fi-arapcommon"));
                result.put("issuccess", false);
                return result;
            }
            // 应收政策类型
            DynamicObject policyTypeDym = null;
            // Policy type and bad-debt method are validated only for ar_init; otherwise
            // policyTypeDym stays null and doInitSet saves that null as the policy type.
            if("ar_init".equals(initEntity)){
                policyTypeDym = BusinessDataServiceHelper.loadSingleFromCache(policytypeId, "ar_policytype");
                if(policyTypeDym == null){
                    result.put("errorMsg", ResManager.loadKDString("应收政策类型不存在。", "InitService_8", "fi-arapcommon"));
                    result.put("issuccess", false);
                    return result;
                }
                if(StringUtils.isEmpty(baddebtpolicy) || (!"allowance".equals(baddebtpolicy) && !"directWriteoff".equals(baddebtpolicy))){
                    result.put("errorMsg", ResManager.loadKDString("坏账类型参数传入值不符合规范，'allowance'代表备抵法，'directWriteoff'代表直接转销法。", "InitService_9", "fi-arapcommon"));
                    result.put("issuccess", false);
                    return result;
                }
            }
            //判断是否有初始化权限
            String appId = "ap_init".equals(initEntity)? "ap" : "ar";
            if (!BaseDataHelper.checkCurrentUserPermission(orgId, appId, initEntity, PERMISSION_FINISH_INIT)) {
                result.put("errorMsg", ResManager.loadKDString("您没有“结束初始化”操作的功能权限。", "InitService_10", "fi-arapcommon"));
                result.put("issuccess", false);
                return result;
            }
            // A missing init record passes; only an existing record with isfinishinit set blocks a
            // new setup.
            DynamicObject initDym = BusinessDataServiceHelper.loadSingleFromCache(getInitEntity(), new QFilter[] { new QFilter("org", "=", orgId)});
            if(initDym != null && initDym.getBoolean("isfinishinit")){
                result.put("errorMsg", ResManager.loadKDString("该组织已结束初始化，无法重新设置。", "InitService_11", "fi-arapcommon"));
                result.put("issuccess", false);
                return result;
            }
            // The received-bill query in existBizBill ignores isPeriod, so any ar_receivedbill for
            // the organization already makes this call true and is reported with the opening-bill
            // message.
            if(existBizBill(orgId, true)){
                result.put("errorMsg", ResManager.loadKDString("该组织存在期初单据，不能重新设置！", "InitService_12", "fi-arapcommon"));
                result.put("issuccess", false);
                return result;
            }
            if(existBizBill(orgId, false)){
                result.put("errorMsg", ResManager.loadKDString("该组织存在业务单据，不能重新设置！", "InitService_13", "fi-arapcommon"));
                result.put("issuccess", false);
                return result;
            }
            // On any throwable the handle is marked for rollback before rethrowing, so the policy
            // save is not committed and the outer catch reports the error.
            try (TXHandle tx = TX.required("doInitSet")) {
                try {
                    doInitSet(orgDym, currencyDym, exratetableDym, startPeriodDym, settleModel, policyTypeDym, baddebtpolicy);
                    result.put("successMsg", ResManager.loadKDString("组织初始设置成功。", "InitService_14", "fi-arapcommon"));
                    result.put("issuccess", true);
                } catch (Throwable e) {
                    tx.markRollback();
                    throw e;
                }
            }
        } catch (Throwable e) {
            // e.toString() fills the %s placeholder, so the message carries the exception class
            // name and its message.
            result.put("errorMsg", ResManager.loadKDString("初始设置失败：%s", "InitService_15", "fi-arapcommon", e.toString()));
            result.put("issuccess", false);
        }
        return result;
    }

    /**
     * 获取组织初始化数据
     */
    public List<InitEntryInfo> getInitEntryInfo(String orgId){
        // This empty list is returned when the organization does not exist or the merged details
        // are empty.
        List<InitEntryInfo> result = new ArrayList<>(1);
        // A non-numeric orgId throws here; this method has no catch, so the exception reaches the
        // caller.
        long orgPK = Long.parseLong(orgId);
        DynamicObject orgDym = BusinessDataServiceHelper.loadSingleFromCache(orgPK, "bos_org");
        if(orgDym == null){
            return result;
        }
        //构造组织的各种初始化明细
        IInitAsstactDetail recAmtDetail = new InitAsstactRecAmtDetail("ar_finarbill", orgPK);
        // Same detail class as the receivable details but reading ar_busbill; it is passed last to
        // merge.
        InitAsstactRecAmtDetail bizAmtDetail = new InitAsstactRecAmtDetail("ar_busbill", orgPK);
        IInitAsstactDetail advancesAmtDetail = new InitAsstactAdvancesAmtDetail(orgPK);
        IInitAsstactDetail baddebtAmtDetail = new InitAsstactBaddebtAmtDetail(orgPK);
        //arap分录数据合并
        List<InitEntryInfo> initEntryList = BaddebtHelper.merge(
                recAmtDetail.getAsstDetail(),
                advancesAmtDetail.getAsstDetail(),
                baddebtAmtDetail.getAsstDetail(),
                //通用业务单期初明细
                bizAmtDetail.getAsstDetail());
        if(ObjectUtils.isEmpty(initEntryList)){
            return result;
        }else{
            return initEntryList;
        }
    }
    /**
     * True if a finance or business bill with the given isperiod flag exists for the organization,
     * or any received bill exists for it regardless of the flag. The || chain stops at the first
     * query that finds a row.
     */
    protected boolean existBizBill(long orgPk, boolean isPeriod) {
        boolean exist = false;
        QFilter qFilter = new QFilter("org", "=", orgPk);
        QFilter pFilter = new QFilter("isperiod", "=", isPeriod);
        if(QueryServiceHelper.exists("ar_finarbill", new QFilter[]{qFilter, pFilter}) ||
                QueryServiceHelper.exists("ar_busbill", new QFilter[] {qFilter, pFilter}) ||
                QueryServiceHelper.exists("ar_receivedbill", new QFilter[] { qFilter })
        ){
            exist = true;
        }
        return exist;
    }
    /**
     * Builds a new ar_policy with the organization as use, owning and creating org, the current
     * user as creator and modifier, one shared timestamp, and audited status. The settlement model
     * is not a field; it travels to the save operation as the "settlemodel" option variable.
     * OperationHelper.assertResult checks the save result, and any exception it raises propagates
     * to initSet, which rolls back.
     */
    protected void doInitSet(DynamicObject org, DynamicObject currency, DynamicObject exratetable, DynamicObject startPeriodDym,
        String settleModel, DynamicObject policyType, String baddebtpolicy){
        DynamicObject policy = BusinessDataServiceHelper.newDynamicObject("ar_policy");
        long userId = RequestContext.get().getCurrUserId();
        Date currentDate = new Date();
        policy.set("useorg", org);
        policy.set("org", org);
        policy.set("createorg", org);
        policy.set("creator", userId);
        policy.set("modifier", userId);
        policy.set("enable", 1);
        policy.set("createtime", currentDate);
        policy.set("modifytime", currentDate);
        policy.set("currency", currency);
        policy.set("exratetable", exratetable);
        // The period type is taken from the start period rather than passed in; initSet has
        // already ensured they match.
        policy.set("periodtype", startPeriodDym.getDynamicObject("periodtype"));
        policy.set("baddebtpolicy", baddebtpolicy);
        policy.set("startperiod", startPeriodDym);
        policy.set("policytype", policyType);
        policy.set("status", BillStatusEnum.AUDIT.getValue());
        OperateOption operate = OperateOption.create();
        operate.setVariableValue("settlemodel", settleModel);
        OperationResult saveOpResult =
                OperationServiceHelper.executeOperate("save", "ar_policy", new DynamicObject[]{policy}, operate);
        OperationHelper.assertResult(saveOpResult);
    }
    /**
     * The returned name drives the policy-type checks, the permission entity and the init-record
     * lookup in initSet.
     */
    protected String getInitEntity() {
        return "ar_init";
    }

    /**
     * 对帐方案会计账簿初始化判断
     */
    public String reconcileSchemeAccountBookChk(String orgPk, Boolean isAr){
        List<String> errList = new ArrayList<>();
        QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter orgFilter = BaseDataServiceHelper
                .getBaseDataFilter("frm_reconciliation_scheme", Long.valueOf(orgPk));
        // The base-data filter limits the lookup to reconciliation schemes the organization can
        // use, and only enabled ones count.
        if (!QueryServiceHelper.exists("frm_reconciliation_scheme", new QFilter[] {qFilter, orgFilter})) {
            // 对账方案不存在或未启用，请维护。
            errList.add(
                    ResManager.loadKDString("对账方案不存在或未启用，请维护。", "ArInitService_0", "fi-ar-business"));
        }
        String entity;
        // isAr is unboxed, so a null Boolean throws NullPointerException here.
        if(isAr){
            entity = "ar_init";
        }else{
            entity = "ap_init";
        }
        InitHelper initHelper = new InitHelper(Long.parseLong(orgPk), entity);
        // 期间类型
        DynamicObject periodType = initHelper.getPeriodType();
        // 启用期间
        DynamicObject startPeriod = initHelper.getStartPeriod();

        // The scheme filter is replaced with one selecting this organization's account book of the
        // configured book type.
        qFilter = new QFilter("org", "=", Long.valueOf(orgPk));
        qFilter.and(new QFilter("bookstype.accounttype", "=", BOOKSTYPE));
        String selector = "periodtype, curperiod, isendinit";
        DynamicObject accountBook = BusinessDataServiceHelper
                .loadSingleFromCache("gl_accountbook", selector, new QFilter[] {qFilter});
        // 可能返回null值，加上判断条件
        if (ObjectUtils.isEmpty(accountBook)) {
            // 会计账簿不存在或未启用，请维护。
            errList.add(
                    ResManager.loadKDString("会计账簿不存在或未启用，请维护。", "ArInitService_1", "fi-ar-business"));
        } else if (!accountBook.getBoolean("isendinit")) {
            // 总账没有结束初始化。
            errList.add(
                    ResManager.loadKDString("总账没有结束初始化。", "ArInitService_2", "fi-ar-business"));
        } else if (periodType != null
                && !Objects.equals(periodType.getLong("id"), accountBook.getLong("periodtype.id"))) {
            // 会计账簿期间类型与结算组织不一致，请修改。
            errList.add(ResManager.loadKDString("会计账簿期间类型与结算组织不一致，请修改。", "ArInitService_3",
                    "fi-ar-business"));
        } else if (null != startPeriod) {
            // Reached only when the book exists, has finished initialization, and either no init
            // period type is set or it matches the book's.
            Long curPeriodPk = accountBook.getLong("curperiod.id");
            DynamicObject curPeriod = BusinessDataServiceHelper.loadSingleFromCache(curPeriodPk,
                    "bd_period", "periodyear, periodnumber");
            // 当前期应大于等于启用期间。
            if (!PeriodHelper.after(curPeriod, startPeriod)
                    && !startPeriod.getPkValue().equals(curPeriodPk)) {
                // The application's localized display name fills the %s in the message.
                String bizAppName = AppMetadataCache
                        .getAppInfo(isAr ? "ar" : "ap").getName()
                        .getLocaleValue();
                errList.add(String.format(
                        ResManager.loadKDString( "会计账簿的当前期间应大于等于“%s”启用期间。",
                                "ArInitService_4", "fi-ar-business"),
                        bizAppName));
            }
        }
        return SerializationUtils.toJsonString(errList);
    }
}
