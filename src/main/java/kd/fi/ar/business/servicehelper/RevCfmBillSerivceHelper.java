/*
 * Creates and removes revenue-confirmation bills (ar_revcfmbill) from receivable bills
 * (ar_finarbill). genRevCfmBill filters the receivables and groups their ids into batches that
 * stay under the maximum push row count. It pushes each batch by BOTP, fills defaults in
 * buildRevCfmBill, then submits and audits the new bills. delRevCfmBill finds the confirmation
 * bills sourced from the given receivables, fake-unaudits them and resets their status by SQL,
 * writes back to sales orders, then unverifies or deletes them. delRedRevcfmBill handles
 * written-off receivables: it clears the written-off flag on the matching confirmation bills, then
 * unverifies and deletes the red confirmation bills linked to them.
 */
package kd.fi.ar.business.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.helper.SystemParameterHelper;
import kd.fi.ar.mservice.helper.VerifyServiceHelper;
import kd.fi.ar.mservice.verify.ArSaloutAutoVerifyService;
import kd.fi.ar.mservice.verify.VerifyServiceFactory;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.enums.ARVerifyStatusEnum;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.ArApProcessParamsHelper;
import kd.fi.arapcommon.helper.ArApXDBHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.Settle4ScmcHelper;
import kd.fi.arapcommon.service.AbstractVerifyTemplate;
import kd.fi.arapcommon.service.IAutoVerifyService;
import kd.fi.arapcommon.service.helper.ValidOperationServiceHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 根据应收单生成、删除收入确认单
 */
public class RevCfmBillSerivceHelper {

    /**
     * Eagerly created shared instance returned by getInstance; the class holds no per-call state,
     * so one instance serves every caller.
     */
    private static RevCfmBillSerivceHelper instance = new RevCfmBillSerivceHelper();

    private static final Log logger = LogFactory.getLog(RevCfmBillSerivceHelper.class);

    public static RevCfmBillSerivceHelper getInstance() {
        return instance;
    }

    /**
     * 生成收入确认单
     * @param finbills 应收单
     */
    public void genRevCfmBill(DynamicObject[] finbills) {
        // Ids of the batch being filled; it is flushed into srcPksList when the next bill would
        // bring the running entry count to maxRow, and once more after the loop.
        List<Long> srcPks = new ArrayList<>();
        // Caches the ar_005 parameter per org id, so each org is read once per call, including
        // when a bill is revisited through i--.
        Map<Long, Boolean> orgMap = new HashMap<>();
        // Running count of entry rows held in srcPks.
        long sum = 0l;
        // 定义List<List<long>>，将应收单id list分批（每批的行数不超过最大下推行数）
        List<List<Long>> srcPksList = new ArrayList<>(10);
        // Parsed from the helper's string value; a non-numeric value throws NumberFormatException
        // before any bill is looked at.
        int maxRow = Integer.parseInt(ArApHelper.getMaxPushRows());
        for (int i = 0; i < finbills.length; i++) {
            DynamicObject finbill = finbills[i];
            DynamicObjectCollection entries = finbill.getDynamicObjectCollection("entry");
            // Transferred, written-off and premium receivables never produce a confirmation bill.
            if (finbill.getBoolean("istransfer") || finbill.getBoolean("iswrittenoff")
                || finbill.getBoolean("ispremium")) {
                continue;
            }
            long orgPk = finbill.getDynamicObject("org").getLong("id");
            boolean ar005 = false;
            if (!orgMap.containsKey(orgPk)) {
                ar005 = SystemParameterHelper.getParameterBoolean(orgPk, "ar_005");
                orgMap.put(orgPk, ar005);
            } else {
                ar005 = orgMap.get(orgPk);
            }
            // Receivables of orgs whose ar_005 parameter is off are skipped.
            if (!ar005) {
                continue;
            }
            DynamicObject billType = finbill.getDynamicObject("billtype");
            if (!ObjectUtils.isEmpty(billType)) {
                BigDecimal amount = finbill.getBigDecimal("amount");
                // Only this bill type with a zero amount is skipped; the amount is read only when
                // a bill type is present.
                if ("arfin_borrowar_BT_S".equals(billType.getString("number")) && amount.compareTo(BigDecimal.ZERO) == 0) {
                    continue;// 合同借款单（物流）生成的应收单，不应生成收入确认单
                }
            }
            // A bill with at least maxRow entries forms a batch of its own; smaller bills
            // accumulate. Example with maxRow 100 and bills of 40, 50 and 30 entries: the sums 40
            // and 90 add the first two bills. At 120 the limit is reached, so [b1,b2] is flushed,
            // i-- revisits b3 with the sum reset, and b3 goes into the final batch.
            if (entries.size() >= maxRow) {
                List<Long> pk = new ArrayList<>(1);
                pk.add(finbill.getLong("id"));
                srcPksList.add(pk);
            } else {
                sum += entries.size();
                // A sum exactly equal to maxRow also flushes, so each multi-bill batch holds fewer
                // than maxRow entries. The revisit cannot loop, because after the reset the bill's
                // size alone is below maxRow and it is added on the second pass.
                if (sum >= maxRow) {
                    List<Long> pk = new ArrayList<>(srcPks);
                    srcPksList.add(pk);
                    srcPks.clear();
                    i--;
                    sum = 0;
                } else {
                    srcPks.add(finbill.getLong("id"));
                }
            }
        }
        // Flushes the last partial batch; it stays empty only if every bill was skipped or went
        // into its own batch.
        if (!srcPks.isEmpty()) {
            srcPksList.add(srcPks);
        }

        List<DynamicObject> trgBills = new ArrayList<>(srcPksList.size());
        for (List<Long> pks : srcPksList) {
            // Each batch is pushed separately from ar_finarbill to ar_revcfmbill, with null passed
            // for the rule argument.
            Map<String, Object> map =
                BOTPHelper.push4Result("ar_finarbill", "ar_revcfmbill", null, pks);
            Object target = map.get("convertResult");
            String msg = null;
            // A non-null convertResult is treated as a failure: its report is logged and thrown.
            // Bills from this batch, from later batches and those already collected from earlier
            // batches are then not submitted.
            if (target != null) {
                ConvertOperationResult result = (ConvertOperationResult)target;
                msg = BOTPHelper.getConvertReport(result);
                logger.info("------botp.ConvertReport------" + msg);
                ErrorCode ec = new ErrorCode("botp", msg);
                throw new KDBizException(ec);
            } else {
                trgBills.addAll((List<DynamicObject>)map.get("trgBills"));
            }
        }
        // Nothing more to do when every receivable was filtered out or the pushes produced no
        // bills.
        if (trgBills.isEmpty()) {
            return;
        }
        // Fills the target bills in place; the list it returns is the same list and is not used
        // here.
        buildRevCfmBill(trgBills);

        // 提交并审核
        OperateOption option = OperateOption.create();
        // 忽略权限
        option.setVariableValue("ishasright", "true");
        // The submit and the audit share this option, so both run with workflow off and with the
        // write-back mutex disabled.
        option.setVariableValue("WF", "false");
        option.setVariableValue("mutex_writeback", "false");
        OperationResult submitResult =
            OperationServiceHelper.executeOperate("noprotocolsubmit", "ar_revcfmbill", trgBills.toArray(new DynamicObject[0]), option);
        if (!submitResult.isSuccess()) {
            logger.info("------submitResult.Message------" + submitResult.getMessage());
            OperationHelper.assertResult(submitResult);
        } else {
            // The audit runs only on the ids the submit reported as successful; a failed submit is
            // logged and passed to assertResult instead.
            OperationResult auditResult =
                OperationServiceHelper.executeOperate("audit", "ar_revcfmbill", submitResult.getSuccessPkIds().toArray(), option);
            if (!auditResult.isSuccess()) {
                logger.info("------auditResult.Message------" + auditResult.getMessage());
                OperationHelper.assertResult(auditResult);
            }
        }
    }

    private List<DynamicObject> buildRevCfmBill(List<DynamicObject> trgBills) {

        // 初始化字段默认值
        BigDecimal confirmRate = new BigDecimal("100");
        // Today's date with the time cut off, used only for bills whose bizdate is empty.
        Date currentDate = DateUtils.truncateDate(new Date());
        // 单据编号
        DynamicObject trgBill = trgBills.get(0);
        // One batch of numbers, as many as there are bills, is drawn from the coding rule using
        // the first bill and its org for all bills. numbers[i] stays in range because i advances
        // once per bill.
        String[] numbers = CodeRuleServiceHelper.getBatchNumber("ar_revcfmbill", trgBill,
            trgBill.getDynamicObject("org").getPkValue().toString(), trgBills.size());
        int i = 0;
        for (DynamicObject trgbill : trgBills) {
            trgbill.set("billsrctype", BillSrcTypeEnum.PARAM.getValue()); // 单据来源类型
            // 单据编号
            if (EmptyUtils.isEmpty(trgbill.getString("billno"))) {
                // A number is used only when the bill has no billno; numbers drawn for bills that
                // already have one go unused.
                trgbill.set("billno", numbers[i]);
            }
            // Every bill gets a confirmation rate of 100.
            trgbill.set("confirmrate", confirmRate);// 已确认比例
            // 单据日期
            if (EmptyUtils.isEmpty(trgbill.getDate("bizdate"))) {
                trgbill.set("bizdate", currentDate);
            }
            i++;
        }
        // Book dates are set last, after bizdate has been filled in.
        BookDateHelper.setBookDate(trgBills.toArray(new DynamicObject[0]), true);
        return trgBills;
    }

    /**
     * 删除收入确认单
     * 
     * @param finbills 应收单
     */
    public void delRevCfmBill(DynamicObject[] finbills) {
        // Confirmation bills are found by a sourcebillid equal to a receivable pk. The field list
        // covers what the sales-order write-back and the verify-status split read later.
        QFilter qFilter = new QFilter("sourcebillid", "in", ArApHelper.getPks(finbills));
        DynamicObject[] cfmBills = BusinessDataServiceHelper.load("ar_revcfmbill",
            "id,org,iswrittenoff,sourcebilltype,sourcebillid,asstacttype,asstact,verifystatus,currency,entry.e_corebilltype,billsrctype,entry.e_confirmqty,entry.e_confirmamt,entry.e_corebillid,"
                + "entry.e_unitcoefficient,entry.linetype,entry.e_corebillentryid,entry.e_conbillentity,entry.e_conbillid,entry.e_conbillentryid," + "id, isvoucher, billtype,iswrittenoff",
            new QFilter[] {qFilter});
        // No confirmation bills exist for these receivables, so nothing is deleted.
        if (ObjectUtils.isEmpty(cfmBills)) {
            return;
        }
        List<Long> pks = new ArrayList<>();
        Map<Long, Boolean> orgMap = new HashMap<>();
        for (DynamicObject cfmbill : cfmBills) {
            long orgPk = cfmbill.getDynamicObject("org").getLong("id");
            Boolean isvoucher = cfmbill.getBoolean("isvoucher");
            boolean ar005 = false;
            if (!orgMap.containsKey(orgPk)) {
                ar005 = SystemParameterHelper.getParameterBoolean(orgPk, "ar_005");
                orgMap.put(orgPk, ar005);
            } else {
                ar005 = orgMap.get(orgPk);
            }
            // Only bills whose org has ar_005 on and that have no voucher are processed; all
            // others stay as they are.
            if (ar005 && !isvoucher) {
                pks.add(cfmbill.getLong("id"));
            }
        }
        // 校验核销
        DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "UnWriteOffCheckService", "batchCheck", new Object[] {"ar_revcfmbill", pks, "unaudit"});
        // The write-off check above runs even when pks is empty; every step below needs at least
        // one id.
        if (!pks.isEmpty()) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("nochk", "true");
            long end = System.currentTimeMillis();
            // Fake unaudit with checks turned off ("nochk"); the status change itself follows as
            // SQL.
            OperationResult result = OperationServiceHelper.executeOperate("fakeunaudit", "ar_revcfmbill", pks.toArray(), option);
            // 伪反审核
            if (!result.isSuccess()) {
                logger.info("------result.Message------" + result.getMessage());
                OperationHelper.assertResult(result);
            }
            // 将单据状态直接更新为暂存
            long userId = RequestContext.get().getCurrUserId();
            Date date = new Date();
            String pksString = pks.stream().map(Object::toString).collect(Collectors.joining(","));
            // Forces the status back to SAVE and stamps the current user and time into the auditor
            // fields. The id list is built from Long values, so the IN clause holds only numbers.
            DB.execute(DBRouteConst.AR,
                "update t_ar_revcfmbill set FBILLSTATUS = ?,fauditorid = ?, fauditdate = ? where FID in (" + pksString + ");",
                new Object[] {BillStatusEnum.SAVE.getValue(), userId, date});
            logger.info("------unaudit------" + (end - System.currentTimeMillis()));
            // 筛选待删除的收入确认单，并回写销售订单
            List<DynamicObject> entitiesList = new ArrayList<>(pks.size());
            // Keeps the loaded bills whose pk is in pks, in pks order; this nested scan costs pks
            // times cfmBills comparisons.
            for (Object object : pks) {
                for (DynamicObject trgBill : cfmBills) {
                    if (object.equals(trgBill.getPkValue())) {
                        entitiesList.add(trgBill);
                    }
                }
            }

            // The sales-order write-back for the selected bills runs before any of them is
            // unverified or deleted.
            List<Map<String, Object>> params = new ArrayList<>();
            ArApProcessParamsHelper.processRevcfmToSmParams(params, entitiesList.toArray(new DynamicObject[0]), false);
            Settle4ScmcHelper.disposeArRevcfmToSalOrder(params);

            DynamicObject[] entities = entitiesList.toArray(new DynamicObject[0]);
            // 非未核销且非红冲的单据先反核销，其余单据直接删除
            List<Object> canUnVerifyPks = new ArrayList<>();
            List<Long> noVerifyPks = new ArrayList<>(2);
            // Bills whose verify status is not UNVERIFY and that are not written off go to
            // unverify; the rest go straight to the delete list.
            for (DynamicObject entity : entities) {
                String verifyStatus = entity.getString("verifystatus");
                if (!ARVerifyStatusEnum.UNVERIFY.getValue().equals(verifyStatus) && !entity.getBoolean("iswrittenoff")) {
                    canUnVerifyPks.add(entity.getPkValue());
                } else {
                    noVerifyPks.add(entity.getLong("id"));
                }
            }
            // 存在已核销的单据：
            // 是否有相应的收入确认单，有则接着执行反核销及删除。
            List<Long> fiVerifyRevcfmBillIds = this.getFiVerifyRevcfmBillId(pks);
            // 可以反核销的单据反核销
            if (canUnVerifyPks.size() > 0) {
                IAutoVerifyService service = new ArSaloutAutoVerifyService();
                service.unAutoVerify(canUnVerifyPks.toArray(), false);
            }
            // After this merge an id can appear more than once, because the helper returns one id
            // per matching verify-record row.
            noVerifyPks.addAll(fiVerifyRevcfmBillIds);
            if (noVerifyPks.size() > 0) {
                // 直接删除未核销的单据
                logger.info("需要应收执行删除收入确认单的id为：" + fiVerifyRevcfmBillIds.size());
                OperateOption optionDel = OperateOption.create();
                optionDel.setVariableValue("ishasright", "true");
                optionDel.setVariableValue("isStrict", "false");
                optionDel.setVariableValue("ignoreValidation", "true");// 删除在提交时会检查单据的业务状态， 加跳过。
                optionDel.setVariableValue("mutex_writeback", "false");
                OperationResult delResult =
                    OperationServiceHelper.executeOperate("stddel", "ar_revcfmbill", noVerifyPks.toArray(), optionDel);
                OperationHelper.assertResult(delResult);
                 // After the delete, the voucher utility gets the same ids with DELETEWRITE; its
                 // result is only logged.
                 Boolean isSuccess=DapBuildVoucherCommonUtil.executeWriteBillDBOperation("ar_revcfmbill","stddel",noVerifyPks,DapBuildVoucherCommonUtil.executeType.DELETEWRITE);
                logger.info("Voucher Delete White List result: "+isSuccess);
            }
        }
    }

    /**
     * Returns the confirmation bill ids found as entry bills in ar_verifyrecord rows whose
     * writeofftypeid is null or 0. An id repeats once for each matching row.
     */
    private List<Long> getFiVerifyRevcfmBillId(List<Long> revcfmBillIds) {
        // 不进行普通控制，只单据级
        List<Long> revcfmBills = new ArrayList<>(2);
        QFilter asstFilter = new QFilter("entry.e_billid", QCP.in, revcfmBillIds);
        // The extra filter from the cross-database helper is applied only when it is non-null.
        QFilter commonFilter = ArApXDBHelper.getVerifyRecordXDBFilter("ar_revcfmbill", revcfmBillIds.toArray(), true);
        if (commonFilter != null) {
            asstFilter.and(commonFilter);
        }
        // try-with-resources closes the DataSet even if the loop throws.
        try (DataSet recordAssts = QueryServiceHelper.queryDataSet("queryVR4Asst", "ar_verifyrecord", "id,writeofftypeid,entry.e_billid", new QFilter[] {asstFilter}, null)) {
            for (Row record : recordAssts) {
                Long writeoffTypeId = record.getLong("writeofftypeid");
                if (writeoffTypeId == null || writeoffTypeId.longValue() == 0) {
                    revcfmBills.add(record.getLong("entry.e_billid"));
                }
            }
        }
        return revcfmBills;
    }

    /**
     * For each written-off receivable, its sourcebillid selects the confirmation bills marked
     * hadwrittenoff (here called blue). Confirmation bills with billsrctype "11" whose
     * sourcebillid is a blue bill id are the red bills that get removed.
     */
    public void delRedRevcfmBill(DynamicObject[] finArBills) {
        Set<Long> srcFinBillIds = new HashSet<>(finArBills.length);
        List<Long> orgIds = new ArrayList<>(finArBills.length);
        for (DynamicObject finArBill : finArBills) {
            if (finArBill.getBoolean("iswrittenoff")) {
                Long orgId = finArBill.getLong("org.id");
                orgIds.add(orgId);
                // sourcebillid is read as a string and parsed; a non-numeric value throws
                // NumberFormatException.
                srcFinBillIds.add(Long.parseLong(finArBill.getString("sourcebillid")));
            }
        }
        // The org filter accepts any collected org, not only the org paired with each source id.
        DynamicObject[] revcfmBills =
            BusinessDataServiceHelper.load("ar_revcfmbill", "hadwrittenoff", new QFilter[] {new QFilter("sourcebillid", QCP.in, srcFinBillIds),
                new QFilter("org", QCP.in, orgIds), new QFilter("hadwrittenoff", QCP.equals, Boolean.TRUE)});
        Set<Long> revcfmBillIds = new HashSet<>(revcfmBills.length);
        for (DynamicObject revcfmBill : revcfmBills) {
            revcfmBillIds.add(revcfmBill.getLong("id"));
        }
        Set<Long> redRevcfmBillIds = new HashSet<>(revcfmBillIds.size());
        DynamicObjectCollection redRevcfmBills = QueryServiceHelper.query("ar_revcfmbill", "id,sourcebillid", new QFilter[] {new QFilter("sourcebillid", QCP.in, revcfmBillIds),
            new QFilter("org", QCP.in, orgIds), new QFilter("billsrctype", QCP.equals, "11")});
        redRevcfmBills.stream().forEach(redRevcfmBill -> redRevcfmBillIds.add(redRevcfmBill.getLong("id")));
        Set<Long> sourceBillIdSet = redRevcfmBills.stream().map(redRevcfmBill -> redRevcfmBill.getLong("sourcebillid")).collect(Collectors.toSet());
        // Blue bills that have a red counterpart get hadwrittenoff cleared. All loaded blue bills
        // are saved, changed or not, and this save happens before the voucher check below can
        // throw.
        for (DynamicObject revcfmBill : revcfmBills) {
            long srcId = revcfmBill.getLong("id");
            if (sourceBillIdSet.contains(srcId)) {
                revcfmBill.set("hadwrittenoff", Boolean.FALSE);
            }
        }
        SaveServiceHelper.save(revcfmBills);
        // Sales-order write-back, unverify and delete run only when red bills exist.
        if (!ObjectUtils.isEmpty(redRevcfmBillIds)) {
            DynamicObject[] entities = BusinessDataServiceHelper.load("ar_revcfmbill",
                "org,iswrittenoff,sourcebillid,sourcebilltype,asstacttype,asstact,verifystatus,currency,entry.e_corebilltype,billsrctype,entry.e_confirmqty,entry.e_confirmamt,entry.e_corebillid,"
                    + "entry.e_unitcoefficient,entry.e_corebillentryid,entry.e_conbillentity,entry.e_conbillid,entry.e_conbillentryid,entry.linetype",
                new QFilter[] {new QFilter("id", QCP.in, redRevcfmBillIds)});

            List<Map<String, Object>> params = new ArrayList<>();
            ArApProcessParamsHelper.processRevcfmToSmParams(params, entities, false);
            Settle4ScmcHelper.disposeArRevcfmToSalOrder(params);

            // Verify records that pair a blue bill (billid) with a red bill (entry e_billid).
            DynamicObject[] verifyRecords = BusinessDataServiceHelper.load("ar_verifyrecord", this.getVerifyRecordSelects(),
                new QFilter[] {new QFilter("billid", QCP.in, revcfmBillIds), new QFilter("entry.e_billid", QCP.in, redRevcfmBillIds)});
            // Any record that already has a voucher stops the process with an error before
            // unverify or delete.
            for (DynamicObject result : verifyRecords) {
                if (result.getBoolean("isvoucher")) {
                    throw new KDBizException(ResManager.loadKDString("单据对应的核销记录已经生成凭证，无法反审核。", "RevCfmBillSerivceHelper_1", "fi-ar-business", new Object[0]));
                }
            }
            // Records are grouped by verify relation, and each group goes to the template
            // VerifyServiceFactory returns for its key.
            Map<String, List<DynamicObject>> verifyRecordMap = VerifyServiceHelper.classfyByRelation(verifyRecords);
            for (Entry<String, List<DynamicObject>> entry : verifyRecordMap.entrySet()) {
                AbstractVerifyTemplate verifyTemplate = VerifyServiceFactory.getService(entry.getKey());
                verifyTemplate.unVerify(entry.getValue().toArray(new DynamicObject[0]));
            }
            // 使用单据是否存在作为是否存在业务关联关系的判断
            Object[] pkIds = redRevcfmBills.stream().map(redRevCfmBill -> redRevCfmBill.getLong("sourcebillid")).toArray();
            ValidOperationServiceHelper.valid("ar_revcfmbill", pkIds);
            // Red bills are deleted with nocheckdel and the result is asserted. The voucher
            // utility is then called with DELETEWRITE, and its result is only logged.
            OperationHelper.assertResult(OperationServiceHelper.executeOperate("nocheckdel", "ar_revcfmbill", redRevcfmBillIds.toArray(new Long[0]), OperateOption.create()));
            Boolean isSuccess=DapBuildVoucherCommonUtil.executeWriteBillDBOperation("ar_revcfmbill","nocheckdel",new ArrayList<>(redRevcfmBillIds),DapBuildVoucherCommonUtil.executeType.DELETEWRITE);
            logger.info("Voucher Delete White List result: " + isSuccess);

        }
    }

    /**
     * Field list for the ar_verifyrecord load in delRedRevcfmBill: isvoucher feeds the voucher
     * check, and the other fields are loaded for classfyByRelation and unVerify.
     */
    private String getVerifyRecordSelects() {
        return "org,billid,billno,billtype,billentryid,qty,measureunit,verifyqty,verifybaseqty,payableamount,"
            + "verifyamount,verifytype,isvoucher,verifyrelation,e_billtype,e_qty,e_measureunit,e_verifyqty,e_verifybaseqty,e_payableamount,e_verifyamount,"
            + "e_billid,e_billno,e_billentryid,currency,e_currency,e_verifytaxamount,verifytaxamount," + "e_writtenoffremark,e_iswrittenoff,e_hadwrittenoff";
    }

}
