/*
 * Reverses the end of receivables initialization for one organization's init record. validate
 * refuses when the current date or period has moved beyond the start values, or when a submitted
 * bad-debt accrual result exists for the record's policy. process walks five bill entities in
 * batches and returns audited bills to submitted, but only those with no settlement or write-off
 * record, no remaining downstream bill and no voucher. It then clears the current period, current
 * date, finish flag and entry rows, saves the record, and deletes the organization's close records
 * and balances. The batch size is read once per instance and kept in BATCHCOUNT.
 */
package kd.fi.ar.business.service.impl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.enums.BillStatusEnum;
import kd.fi.ar.errorcode.BaddebtErrorCode;
import kd.fi.ar.errorcode.SystemErrorCode;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.SettleRecordQueryHelper;
import kd.fi.arapcommon.init.InitServiceHelper;
import kd.fi.arapcommon.journal.JournalService;
import kd.fi.arapcommon.service.AbstractOpService;
import kd.fi.arapcommon.service.BalanceService;
import kd.fi.arapcommon.service.CloseRecordService;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.EntityMetadataUtils;

public class InitAntiCloseImpl extends AbstractOpService {

    /**
     * Zero means not yet loaded; the first updateArBill call fills it from InitServiceHelper, and
     * later entities in the same run reuse that value.
     */
    private int BATCHCOUNT = 0;

    /**
     * Properties of the init record that validate and process read, including the entry path whose
     * rows process clears.
     */
    public List<String> getSelector() {
        List<String> lst = new ArrayList<String>();
        lst.add("org");
        lst.add("isfinishinit");
        lst.add("startperiod");
        lst.add("curperiod");
        lst.add("startdate");
        lst.add("currentdate");
        lst.add("policyid");
        lst.add("policytype");
        lst.add("entryentity.e_asstacttype");
        return lst;
    }

    @Override
    public void validate(DynamicObject info) throws KDException {
        super.validate(info);
        DynamicObject org = info.getDynamicObject("org");
        Date currentDate = info.getDate("currentdate");
        Date startDate = info.getDate("startdate");
        // startdate must be non-null here, since SimpleDateFormat.format throws on a null Date;
        // the formatted text only feeds the error message.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String startDateStr = sdf.format(startDate);
        // && binds tighter than ||, so this fails in two cases: currentdate is set and startdate
        // is earlier than it, or curperiod is set and its pk differs from startperiod's pk.
        if (!ObjectUtils.isEmpty(currentDate) && startDate.compareTo(currentDate) < 0 || info.getDynamicObject("curperiod") != null && !info.getDynamicObject("startperiod").getPkValue().equals(info.getDynamicObject("curperiod").getPkValue())) {
            throw new KDBizException(SystemErrorCode.EXISTS_CLOSEACC_CANNOT_ANITCLOSE(),
                    org.getLocaleString("name").getLocaleValue(), startDateStr);
        }
        // 存在已提交的坏账计提结果单时不允许反结束初始化
        QFilter badFilter = new QFilter("policyid", QCP.equals, info.getLong("policyid"));
        // Only submitted results tied to this record's policyid block the reversal; saved or
        // audited ones do not.
        badFilter.and(new QFilter("billstatus", QCP.equals, BillStatusEnum.SUBMIT.getValue()));
        if (QueryServiceHelper.exists("ar_baddebtresult", badFilter.toArray())) {
            throw new KDBizException(BaddebtErrorCode.EXISTS_BIZBILL_CANNOT_ANITCLOSE());
        }
    }

    @Override
    public void process(DynamicObject info) {
        super.process(info);
        long orgPk = info.getDynamicObject("org").getLong("id");
        //将已审核的财务应收单、业务应收单、收款单、坏账损失单、坏账准备单反审核
        boolean isPeriod = true;
        updateArBill("ar_finarbill", orgPk, isPeriod, null);
        updateArBill("ar_busbill", orgPk, isPeriod, null);
        updateArBill("ar_receivedbill", orgPk, false, null);
        updateArBill("ar_baddebtlossbill", orgPk, isPeriod, null);
        updateArBill("ar_baddebtreservebill", orgPk, false, info.getPkValue());
        // 清空当前期间和当前日期
        info.set("curperiod", null);
        info.set("currentdate", null);
        // 修改初始化标识为未完成
        info.set("isfinishinit", Boolean.FALSE);

        // Rows are cleared only when present, so the saved record keeps no entries after reversal.
        DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
        if (!entrys.isEmpty()) {
            entrys.clear();
        }

        // The record is saved after all bills are reverted and before close records and balances
        // are deleted.
        SaveServiceHelper.save(new DynamicObject[]{info});
        // 清理记录表
        CloseRecordService recordService = new CloseRecordService(false);
        recordService.deleteCloseRecordByAntiInit(orgPk);
        // 清空余额表
        BalanceService balanceService = new BalanceService("ar");
        balanceService.deleteBalanceByInit(orgPk);
    }

    /**
     * Selects audited bills of the organization, adding the isperiod and initbaddebtid conditions
     * only when asked, streams their ids and flushes them every BATCHCOUNT ids. For example, with
     * BATCHCOUNT 500 and 1200 matching bills, doUpdateStatus runs on 500, 500 and then the
     * remaining 200.
     */
    private void updateArBill(String entityName, Object orgId, boolean createDateFlag, Object policyId) {
        QFilter qFilter = new QFilter("org", QCP.equals, orgId);
        qFilter.and(new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue()));
        if (createDateFlag) {
            qFilter.and(new QFilter("isperiod", QCP.equals, true));
        }
        if (policyId != null) {
            qFilter.and(new QFilter("initbaddebtid", QCP.equals, policyId));
        }
        List<Long> ids = new LinkedList<Long>();
        if (BATCHCOUNT == 0) {
            BATCHCOUNT = InitServiceHelper.getInitBatchHandleCount();
        }
        // The DataSet is closed by try-with-resources before the last partial batch is flushed.
        try (DataSet billDataSet = QueryServiceHelper.queryDataSet("fi.ar.InitAntiCloseImpl", entityName, "id", qFilter.toArray(), null)) {
            for (Row bill : billDataSet) {
                ids.add(bill.getLong("id"));
                if (ids.size() == BATCHCOUNT) {
                    doUpdateStatus(ids, entityName);
                    // The list is reused, so it is cleared only after doUpdateStatus has finished
                    // with it.
                    ids.clear();
                }
            }
        }
        if (!ids.isEmpty()) {
            doUpdateStatus(ids, entityName);
        }
    }

    /**
     * Loads only the listed fields for one batch, then gathers every id that must stay audited:
     * ids referenced by settlement records on the main or assistant side, ids found on either the
     * billid or assbillid column of three write-off record entities, and ids with downstream bills
     * found by BFTrackerServiceHelper.
     */
    private void doUpdateStatus(List<Long> ids, String entityName) {
        DynamicObjectType subEntityType = EntityMetadataUtils.getSubEntityType(entityName, "id,billstatus, auditdate,auditor,bookdate,isvoucher");
        DynamicObject[] bills = BusinessDataServiceHelper.load(ids.toArray(new Long[ids.size()]), subEntityType);

        List<Long> pks = ArApHelper.getPks(bills);
        Set<Long> idSetHadRecords = new HashSet<>(64);
        List<Long> mainSettleIds = SettleRecordQueryHelper.getBillIdsHadSettlesByMain("ar_settlerecord", entityName, ids.toArray());
        idSetHadRecords.addAll(mainSettleIds);
        List<Long> asstSettleIds = SettleRecordQueryHelper.getBillIdsHadSettlesByAsst("ar_settlerecord", entityName, ids.toArray());
        idSetHadRecords.addAll(asstSettleIds);
        //存在核销记录的单据
        idSetHadRecords.addAll(getBillIdSetHadRecords(ids, "ar_saloutwfrecord", "entry.billid"));
        idSetHadRecords.addAll(getBillIdSetHadRecords(ids, "ar_saloutwfrecord", "entry.assbillid"));
        idSetHadRecords.addAll(getBillIdSetHadRecords(ids, "ar_revcrm_verifyrecord", "entry.billid"));
        idSetHadRecords.addAll(getBillIdSetHadRecords(ids, "ar_revcrm_verifyrecord", "entry.assbillid"));
        idSetHadRecords.addAll(getBillIdSetHadRecords(ids, "ar_originalwfrecord", "entry.billid"));
        idSetHadRecords.addAll(getBillIdSetHadRecords(ids, "ar_originalwfrecord", "entry.assbillid"));

        Map<Long, List<BFRow>> pushMap = BFTrackerServiceHelper.findDirtTargetBills(entityName, pks.toArray(new Long[0]));
        if (!ObjectUtils.isEmpty(pushMap)) {
            // For financial receivable bills, links to opening bad-debt loss bills are removed, so
            // a bill whose only downstream bill is such a loss bill counts as not pushed.
            if ("ar_finarbill".equals(entityName)) {
                // 下游只有期初坏账损失单的财务应收单不视为已下推
                QFilter qf = new QFilter("sourcebillid", QCP.in, pushMap.keySet());
                qf.and(new QFilter("isperiod", QCP.equals, true));
                DynamicObjectCollection losses = QueryServiceHelper.query("ar_baddebtlossbill", "id, sourcebillid", new QFilter[] { qf });
                for (DynamicObject loss : losses) {
                    // The query filters sourcebillid to the map's keys, so get returns a list for
                    // each loss row.
                    pushMap.get(loss.getLong("sourcebillid")).removeIf(row -> row.getId().getBillId() == loss.getLong("id"));
                }
            }

        }
        List<DynamicObject> billList = new ArrayList<>();
        for (DynamicObject bill : bills) {
            Object pk = bill.getPkValue();
            // 单据是否已下推
            boolean exists = !ObjectUtils.isEmpty(pushMap) && !ObjectUtils.isEmpty(pushMap.get(pk));
            //单据是否已生成凭证
            boolean isVucher = false;
            // isvoucher is read only when the loaded type has that property; otherwise the bill
            // counts as having no voucher.
            if (EmptyUtils.isNotEmpty(bill.getDataEntityType().getProperties().get("isvoucher"))) {
                isVucher = bill.getBoolean("isvoucher");
            }
            // Bills that fail any check stay audited and are skipped without an error.
            if (!isVucher && !idSetHadRecords.contains(pk) && !exists) {
                bill.set("billstatus", BillStatusEnum.SUBMIT.getValue());
                bill.set("auditdate", null);
                bill.set("auditor", null);
                billList.add(bill);
            }
        }
        if (!ObjectUtils.isEmpty(billList)) {
            DynamicObject[] billArrays = billList.toArray(new DynamicObject[] {});
            // Status, audit date and auditor are saved before the unaudit operation runs on the
            // same ids.
            SaveServiceHelper.save(billArrays);
            Object[] idArr = billList.stream().map(v -> v.get("id")).toArray(Object[]::new);
            // 反审核
            if (!"ar_baddebtlossbill".equals(entityName) && !"ar_baddebtreservebill".equals(entityName)) {
                OperationResult opResult = OperationServiceHelper.executeOperate("periodunaudit", entityName, idArr, OperateOption.create());
                OperationHelper.assertResult(opResult);
                new JournalService().deleteJournals(billArrays);
            }
        }
    }

    /**
     * 获取有对应单据记录的单据id集合
     */
    private Set<Long> getBillIdSetHadRecords(List<Long> ids, String recordNameKey, String column) {
        // Returns the distinct ids from ids that appear in column of recordNameKey, and an empty
        // set when there are none.
        QFilter filter = new QFilter(column, QCP.in, ids);
        DynamicObjectCollection records = QueryServiceHelper.query(recordNameKey, column, filter.toArray());
        return records.stream().map(bill -> bill.getLong(column)).collect(Collectors.toSet());
    }

}
