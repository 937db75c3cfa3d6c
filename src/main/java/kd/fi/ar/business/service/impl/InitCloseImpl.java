/*
 * Finishes receivables initialization for one organization's init record. process audits submitted
 * bills of five entities in batches, using the same filters as the reversal: opening bills for
 * most entities, and for reserve bills only those whose initbaddebtid is this record. It then
 * copies the start period and start date into the current ones, marks initialization finished and
 * updates the record. When the policy's bad-debt method is allowance, it also saves a first
 * bad-debt accrual result in saved status. validate adds nothing to the base class check.
 */
package kd.fi.ar.business.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.business.baddebt.BaddebtHelper;
import kd.fi.ar.enums.BillStatusEnum;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.init.InitServiceHelper;
import kd.fi.arapcommon.service.AbstractOpService;
import kd.fi.arapcommon.util.EntityMetadataUtils;

public class InitCloseImpl extends AbstractOpService {

    /**
     * Zero means not yet loaded; the first updateArBill call reads it from InitServiceHelper and
     * every later entity reuses it.
     */
    private int BATCHCOUNT = 0;

    /**
     * Taken when the instance is created and used as the accrual result's createtime, whereas
     * audit dates are taken per bill in doUpdateStatus.
     */
    private Date currentDate = new Date();

    public List<String> getSelector() {
        List<String> lst = new ArrayList<>(32);
        lst.add("org");
        lst.add("policytype");
        lst.add("isfinishinit");
        lst.add("periodtype");// 期间类型
        lst.add("startperiod");
        lst.add("curperiod");
        lst.add("startdate");
        lst.add("currentdate");
        lst.add("policyid");// 坏账政策单据id
        lst.add("standardcurrency");
        lst.add("exratetable");
        lst.add("entryentity.e_asstacttype");
        lst.add("entryentity.e_asstact");
        lst.add("entryentity.e_currency");
        lst.add("entryentity.e_finrecamt");
        lst.add("entryentity.e_recamt");
        lst.add("entryentity.e_balanceamt");
        lst.add("entryentity.e_baddebtamt");
        lst.add("entryentity.businessamount");
        return lst;
    }

    @Override
    public void validate(DynamicObject info) throws KDException {
        super.validate(info);
    }

    @Override
    public void process(DynamicObject info) {
        super.process(info);
        //将已提交的财务应收单、业务应收单、收款单、坏账损失单、坏账准备单审核
        long orgPk = info.getDynamicObject("org").getLong("id");
        // !isPeriod passes false, so receipts and reserve bills are not limited to opening bills.
        boolean isPeriod = true;
        updateArBill("ar_finarbill", orgPk, isPeriod, null);
        updateArBill("ar_busbill", orgPk, isPeriod, null);
        updateArBill("ar_receivedbill", orgPk, !isPeriod, null);
        updateArBill("ar_baddebtlossbill", orgPk, isPeriod, null);
        updateArBill("ar_baddebtreservebill", orgPk, !isPeriod, info.getPkValue());

        // 将初始化期间和日期写入当前期间和当前日期
        info.set("curperiod", info.getDynamicObject("startperiod"));
        info.set("currentdate", info.getDate("startdate"));
        // 修改初始化标识为完成
        info.set("isfinishinit", Boolean.TRUE);
        SaveServiceHelper.update(new DynamicObject[]{info});
        List<DynamicObject> destList = new ArrayList<>();

        // 生成坏账计提结果单
        DynamicObject policy = BusinessDataServiceHelper.loadSingleFromCache(info.getLong("policyid"), "ar_policy",
                "baddebtpolicy, accrualscheme");
        // accrualscheme may be empty, and buildBaddebtResult then falls back to the start period.
        DynamicObject accrualScheme = policy.getDynamicObject("accrualscheme");
        // Only the allowance policy produces an accrual result; other policies leave destList
        // empty and nothing is saved.
        if ("allowance".equals(policy.getString("baddebtpolicy"))) {
            DynamicObject baddebtResult = buildBaddebtResult(info, accrualScheme);
            destList.add(baddebtResult);
        }
        if (!destList.isEmpty()) {
            SaveServiceHelper.save(destList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Selects submitted bills of the organization, adds the optional filters as separate array
     * elements, and flushes ids to doUpdateStatus every BATCHCOUNT ids, with the remainder flushed
     * after the DataSet is closed.
     */
    private void updateArBill(String entityName, Object orgId, boolean createDateFlag, Object policyId) {
        // 状态为已提交的单据
        List<QFilter> qFilters = new ArrayList<>();
        QFilter qFilter = new QFilter("org", QCP.equals, orgId);
        qFilter.and(new QFilter("billstatus", QCP.equals, BillStatusEnum.SUBMIT.getValue()));
        qFilters.add(qFilter);
        if (createDateFlag) {
            qFilters.add(new QFilter("isperiod", QCP.equals, true));
        }
        if (policyId != null) {
            qFilters.add(new QFilter("initbaddebtid", QCP.equals, policyId));
        }

        List<Long> ids = new LinkedList<Long>();
        if (BATCHCOUNT == 0) {
            BATCHCOUNT = InitServiceHelper.getInitBatchHandleCount();
        }
        try (DataSet billDataSet = QueryServiceHelper.queryDataSet("fi.ar.InitCloseImpl", entityName, "id", qFilters.toArray(new QFilter[]{}), null)) {
            for (Row bill : billDataSet) {
                ids.add(bill.getLong("id"));
                if (ids.size() == BATCHCOUNT) {
                    doUpdateStatus(ids, entityName);
                    ids.clear();
                }
            }
        }
        if (!ids.isEmpty()) {
            doUpdateStatus(ids, entityName);
        }
    }


    /**
     * Sets each bill to audited with the current time and user and saves the batch. For every
     * entity except loss and reserve bills, it then runs periodaudit on the whole batch of ids.
     */
    private void doUpdateStatus(List<Long> ids, String entityName) {
        DynamicObjectType subEntityType = EntityMetadataUtils.getSubEntityType(entityName, "billstatus, auditdate,auditor,bizdate,bookdate");
        DynamicObject[] bills = BusinessDataServiceHelper.load(ids.toArray(new Long[ids.size()]), subEntityType);
        for (DynamicObject obj : bills) {
            obj.set("billstatus", BillStatusEnum.AUDIT.getValue());
            obj.set("auditdate", new Date());
            obj.set("auditor", RequestContext.get().getCurrUserId());
            // bookdate is filled from bizdate only when it is empty; an existing bookdate is kept.
            if (hasBookDateFieldBills(entityName)) {// 收款单没有bookdate
                if (obj.getDate("bookdate") == null) {
                    Date bizDate = obj.getDate("bizdate");
                    obj.set("bookdate", bizDate);
                }
            }
        }
        SaveServiceHelper.save(bills);
        // 审核
        if (!"ar_baddebtlossbill".equals(entityName) && !"ar_baddebtreservebill".equals(entityName)) {
            OperationResult opResult = OperationServiceHelper.executeOperate("periodaudit", entityName, ids.toArray(new Long[] {}),
                    OperateOption.create());
            OperationHelper.assertResult(opResult);
        }
    }

    /**
     * False only for bad-debt loss bills, reserve bills and receipts.
     */
    private boolean hasBookDateFieldBills(String entityName) {
        return !("ar_baddebtlossbill".equals(entityName)||
                "ar_baddebtreservebill".equals(entityName)||
                "ar_receivedbill".equals(entityName));
    }
    /**
     * Builds an unsaved result for the record's organization, policy type and policyid, flagged
     * isfirst and set to saved status. Its period is the start period when there is no accrual
     * scheme; otherwise BaddebtHelper.getCurrentPeriod derives it from the scheme's
     * accrualfrequency and the start period id.
     */
    private DynamicObject buildBaddebtResult(DynamicObject init, DynamicObject accrualScheme) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType("ar_baddebtresult"));
        obj.set("org", init.getDynamicObject("org").getPkValue());
        obj.set("policytype", init.getDynamicObject("policytype"));
        if (ObjectUtils.isEmpty(accrualScheme)) {// 无需计提方案
            obj.set("period", init.getDynamicObject("startperiod").getPkValue());
        } else {
            accrualScheme = BusinessDataServiceHelper.loadSingleFromCache(accrualScheme.getLong("id"),
                    "ar_accrualscheme", "accrualfrequency");
            obj.set("period", BaddebtHelper.getCurrentPeriod(accrualScheme.getString("accrualfrequency"),
                    init.getDynamicObject("startperiod").getLong("id")));
        }
        obj.set("isfirst", true);
        obj.set("billstatus", BillStatusEnum.SAVE.getValue());
        obj.set("creator", RequestContext.get().getCurrUserId());
        obj.set("createtime", currentDate);
        obj.set("policyid", init.getLong("policyid"));
        return obj;
    }

}
