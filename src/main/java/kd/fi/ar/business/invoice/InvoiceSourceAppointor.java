/*
 * Assigns an invoice (ar_invoice) to one or more receivable bills (ar_finarbill) and undoes that
 * assignment, moving amounts between the bills' invoiced and uninvoiced fields and the invoice's
 * associated amounts. The entry points appoint(Long, Long[]) and antiAppoint(Long) take the
 * "appointsrc" mutex on both sides and open a transaction. They then load the bills with the field
 * lists below and let isOldAppoint choose between two write-back paths. The newer path allocates
 * rows in two sign-aware passes and keeps per invoice-bill amounts in ar_appoint_record. The older
 * path allocates in a single sequential pass and reverses from the invoice total. Both paths save
 * the source bills before the invoice and keep the BOTP links through BOTPHelper.
 */
package kd.fi.ar.business.invoice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.MutexLockHelper;

/**
 * 开票单指定源单（财务应收单）服务类：<br>
 * <li>指定源单操作
 * <li>取消指定源单操作
 */
public class InvoiceSourceAppointor {
    private static final Log logger = LogFactory.getLog(InvoiceSourceAppointor.class);

    /**
     * Locks all source bills first and then the invoice. If the invoice lock fails, the bill locks
     * already taken are released before the exception propagates. Any failure inside the
     * transaction marks it for rollback, and the outer finally releases both lock sets whether the
     * work succeeded or failed.
     */
    public void appoint(Long invoiceId, Long[] sourceBillIds) {
    //应收单和开票单批量申请互斥锁,防止并发冲突
        Set<Long> sourceBillIdSet = Arrays.stream(sourceBillIds).collect(Collectors.toSet());
        Set<Long> invoiceIdSet = Collections.singleton(invoiceId);
        //申请单号、发票单号锁
        MutexLockHelper.requireMutex("ar_finarbill", sourceBillIdSet, "appointsrc", ResManager.loadKDString("并发冲突，财务应收单申请互斥锁失败，稍后再试。", "InvoiceSourceAppointor_6", "fi-ar-business"));
        try {
            MutexLockHelper.requireMutex("ar_invoice", invoiceIdSet, "appointsrc", ResManager.loadKDString("并发冲突，开票单申请互斥锁失败，稍后再试。", "InvoiceSourceAppointor_7", "fi-ar-business"));
        } catch (Exception e) {
            MutexLockHelper.batchRelease("ar_finarbill", sourceBillIdSet, "appointsrc");
            throw e;
        }
        try {
            // Everything loaded and saved below shares this transaction handle, so a later
            // exception also undoes the bills, records and invoice already saved through
            // SaveServiceHelper.
            try (TXHandle tx = TX.required()) {
                try {
                    QFilter sourceBillFilter = new QFilter("id", "in", sourceBillIds);
                    //加载源单
                    List<String> sourceRequiredFields =  getSourceRequiredFields();
                    // Only the properties named in getSourceRequiredFields are requested, so any
                    // bill or row field read later in this class has to appear in that list.
                    DynamicObject[] sourceBills = BusinessDataServiceHelper.load("ar_finarbill", String.join(",", sourceRequiredFields), new QFilter[]{sourceBillFilter});
                    QFilter invoiceFilter = new QFilter("id", "=", invoiceId);
                    //加载发票单
                    List<String> invoiceRequiredFields = getInvoiceRequiredFields();
                    // The invoice field list includes entry fields such as e_recamount and
                    // e_associatedamt, which the allocation methods read and write through the
                    // "entry" collection.
                    DynamicObject invoice = BusinessDataServiceHelper.loadSingle("ar_invoice", String.join(",", invoiceRequiredFields), new QFilter[]{invoiceFilter});
                    //是否老数据指定反写
                    if (isOldAppoint(invoice, sourceBills)) {
                        this.appoint(invoice, sourceBills);
                    } else {
                        //执行新指定反写
                        this.appointNew(invoice, sourceBills);
                    }
                    //锁释放已在finally里完成
                } catch (Exception e) {
                    // Marking rollback before rethrowing lets the try-with-resources close the
                    // handle in a rolled-back state instead of committing the partial writes.
                    tx.markRollback();
                    throw e;
                }
            }
        } finally { //释放锁
            // Both releases run even when the lock on the invoice was acquired and the body threw,
            // so the same id sets must be passed that were locked above.
            MutexLockHelper.batchRelease("ar_finarbill", sourceBillIdSet, "appointsrc");
            MutexLockHelper.batchRelease("ar_invoice", invoiceIdSet, "appointsrc");
        }
    }

    /**
     * 是否老数据指定反写，true走老逻辑，false走新逻辑
     * @param invoice 开票单
     * @param sourceBills 源单
     * @return 是否走老逻辑
     */
    private Boolean isOldAppoint(DynamicObject invoice, DynamicObject[] sourceBills){
        // The invoice counts as historical when its associatedamt differs from the sum of its
        // ar_appoint_record rows, meaning part of its assignment has no record behind it.
        BigDecimal invoiceAmt = invoice.getBigDecimal("associatedamt");
        Boolean sourceBillAmtZero = true;
        //源单开票金额是否全为0
        for(DynamicObject sourceBill : sourceBills){
            BigDecimal finBillAmt = sourceBill.getBigDecimal("invoicedamt");
            // Any single bill with a non-zero invoicedamt clears the flag; the loop keeps running,
            // which does not change the outcome.
            if(finBillAmt.compareTo(BigDecimal.ZERO) != 0){
                sourceBillAmtZero = false;
            }
        }
        // 开票单指定金额为0，源单开票金额也都为0
        if(invoiceAmt.compareTo(BigDecimal.ZERO) == 0 && sourceBillAmtZero){
            return false;
        }
        //获取发票单和源单在指定记录表的记录
        QFilter invoiceFilter = new QFilter("invoiceid", "=", invoice.getLong("id"));
        QFilter sourceFilter = new QFilter("arfinbillid", "in", Arrays.stream(sourceBills).map(sb -> sb.getLong("id")).collect(Collectors.toSet()));
        DynamicObject[] invoiceAppointRecords = BusinessDataServiceHelper.load("ar_appoint_record", String.join(",", this.getRecordRequiredFields()), new QFilter[]{invoiceFilter});
        DynamicObject[] finBillAppointRecords = BusinessDataServiceHelper.load("ar_appoint_record", String.join(",", this.getRecordRequiredFields()), new QFilter[]{sourceFilter});
        //发票单指定记录
        Map<String, BigDecimal> invoiceMap = this.getInvoiceAppointAmtMap(invoiceAppointRecords, new String[]{"invoiceid"});
        BigDecimal invoiceRecordAmt = invoiceMap.get(String.valueOf(invoice.getLong("id"))) == null ? BigDecimal.ZERO : invoiceMap.get(String.valueOf(invoice.getLong("id")));
        Boolean invoiceHasRecord = false;
        if(invoiceRecordAmt.compareTo(BigDecimal.ZERO) != 0){
            invoiceHasRecord = true;
        }
        Boolean isOldInvoice = false;
        // Example: associatedamt 300 with records summing 200 gives isOldInvoice true; 300 against
        // 300 gives false.
        if(invoiceAmt.compareTo(invoiceRecordAmt) != 0){
            isOldInvoice = true;
        }
        //源单指定记录
        Map<String, BigDecimal> sourceBillMap = this.getInvoiceAppointAmtMap(finBillAppointRecords, new String[]{"arfinbillid"});
        Boolean arHasRecord = false;
        Boolean isOldAr = false;
        for(DynamicObject sourceBill : sourceBills){
            BigDecimal finBillAmt = sourceBill.getBigDecimal("invoicedamt");
            BigDecimal finBillRecordAmt = sourceBillMap.get(String.valueOf(sourceBill.getLong("id"))) == null ? BigDecimal.ZERO : sourceBillMap.get(String.valueOf(sourceBill.getLong("id")));
            if(finBillRecordAmt.compareTo(BigDecimal.ZERO) != 0){
                arHasRecord = true;
            }
            // A mismatch on any one bill marks the whole batch as historical.
            if(finBillAmt.compareTo(finBillRecordAmt) != 0){
                isOldAr = true;
            }
        }
        // Mixing the two bookkeeping styles is refused both ways: an invoice with unrecorded
        // assignment cannot take bills that already have records, and bills with unrecorded
        // assignment cannot be taken by an invoice that has records.
        if(isOldInvoice && arHasRecord){
            String messgae = ResManager.loadKDString("开票单为历史数据，不能指定有明细关系记录的应收单，请取消发票指定后重新指定", "InvoiceSourceAppointor_10", "fi-ar-business");
            throw new KDBizException(messgae);
        }
        if(isOldAr && invoiceHasRecord){
            String messgae = ResManager.loadKDString("应收单包含历史数据，不能被有明细关系记录的开票单指定，请取消发票指定后重新指定", "InvoiceSourceAppointor_11", "fi-ar-business");
            throw new KDBizException(messgae);
        }
        //任一方为历史数据即走老逻辑
        if(isOldAr || isOldInvoice){
            return true;
        }
        return false;
    }

    /**
     * Validates, then lets disposeSourceBillNew allocate and write ar_appoint_record rows while it
     * fills relationIdList with the bills it visited. Only those bills receive a BOTP link. The
     * entity name is taken from the first bill, so an empty array fails on the index.
     */
    public void appointNew(DynamicObject invoice, DynamicObject[] sourceBills) {
        //指定校验
        this.appointValidate(invoice, sourceBills);
        List<Long> relationIdList = new LinkedList<>();
        this.disposeSourceBillNew(invoice, sourceBills, relationIdList);
        //保存应收单和发票关联关系
        String sourceEntityKey = sourceBills[0].getDataEntityType().getName();
        BOTPHelper.saveApRation4Unite(invoice, sourceEntityKey, relationIdList);
    }

    /**
     * Converts an original-currency amount to the invoice's base currency with exchangerate,
     * rounded HALF_UP to the base currency's amtprecision. When quotation is "1" the amount is
     * divided by the rate, otherwise multiplied; e.g. 100 at rate 7 with precision 2 gives 700.00
     * multiplied or 14.29 divided.
     */
    private BigDecimal calcLocalAmt4Invoice(DynamicObject invoice, BigDecimal amt){
        String quotation = invoice.getString("quotation");
        int precision = invoice.getInt("basecurrency.amtprecision");
        BigDecimal exchangeRate = invoice.getBigDecimal("exchangerate");
        BigDecimal amtLocal = BigDecimal.ZERO;
        if ("1".equals(quotation)) {
            amtLocal = amt.divide(exchangeRate, precision, BigDecimal.ROUND_HALF_UP);
        } else {
            amtLocal = amt.multiply(exchangeRate).setScale(precision, BigDecimal.ROUND_HALF_UP);
        }
        return amtLocal;
    }

    /**
     * 行处理：
     * 规则：如果未开票< 当前发票未指定金额，未开票全部指定，否则当前发票未指定部分全分配
     *
     * @param row 源单行
     * @param unAassociatedAmt 发票未指定金额
     * @param unAassociatedLocAmt 发票未指定金额（本位币）
     * @param isDiffSigNum 方向不同才扣减
     * @return  【原币】累账金额、【本位币】累账金额
     */
    private Map<String, BigDecimal> disposeSourceBillEntry(DynamicObject row, BigDecimal unAassociatedAmt, BigDecimal unAassociatedLocAmt, boolean isDiffSigNum){
        // Rows are chosen by the sign of their uninvoiced amount against the invoice's remaining
        // unassigned amount: with isDiffSigNum true only opposite-sign rows are handled, with
        // false only same-sign rows. An empty map tells the caller the row was skipped.
        BigDecimal uninvoiceAmt = row.getBigDecimal("e_uninvoicedamt");
        // A row with zero uninvoiced has signum 0, so against a non-zero remaining amount it
        // counts as opposite. The first pass then disposes zero on it but still rewrites its
        // quantities.
        boolean isSameSigNum = uninvoiceAmt.signum() == unAassociatedAmt.signum();
        if(isSameSigNum && isDiffSigNum || !isSameSigNum && !isDiffSigNum){
            return new HashMap<>();
        }
        //未开票
        BigDecimal uninvoiceLocAmt = row.getBigDecimal("e_uninvoicedlocalamt");
        BigDecimal entryRowDisposeAmt = BigDecimal.ZERO;
        BigDecimal entryRowDisposeLocAmt;
        // In the opposite-sign pass the whole row amount is always taken, which moves the
        // remaining amount away from zero; e.g. remaining 100 against a row of -30 leaves 130. In
        // the same-sign pass the smaller absolute value wins, so remaining 100 against a row of
        // 150 takes 100 and leaves the row 50 uninvoiced.
        if(!isDiffSigNum && unAassociatedAmt.abs().compareTo(uninvoiceAmt.abs()) < 0){ //同正同负未开票都要找绝对值最小的指定
            // On a partial take the invoice's remaining local amount is used rather than a
            // converted value, so the last partially filled row absorbs the local rounding
            // difference.
            entryRowDisposeAmt = unAassociatedAmt;
            entryRowDisposeLocAmt = unAassociatedLocAmt;
        }else {
            entryRowDisposeAmt = uninvoiceAmt;
            entryRowDisposeLocAmt = uninvoiceLocAmt;
        }
        // 行累账
        BigDecimal invoicedAmt = row.getBigDecimal("e_invoicedamt").add(entryRowDisposeAmt);
        row.set("e_invoicedamt", invoicedAmt);
        BigDecimal invoicedLocAmt = row.getBigDecimal("e_invoicedlocalamt").add(entryRowDisposeLocAmt);
        row.set("e_invoicedlocalamt", invoicedLocAmt);
        BigDecimal uninvoicedAmt = row.getBigDecimal("e_uninvoicedamt").subtract(entryRowDisposeAmt);
        row.set("e_uninvoicedamt", uninvoicedAmt);
        BigDecimal uninvoicedLocAmt = row.getBigDecimal("e_uninvoicedlocalamt").subtract(entryRowDisposeLocAmt);
        row.set("e_uninvoicedlocalamt", uninvoicedLocAmt);
        // 计算折算累账数量
        BigDecimal qty = row.getBigDecimal("e_quantity"); // 订单数量
        // A fully invoiced row gets its quantity copied exactly instead of derived from the price,
        // so no rounding remainder is left in e_uninvoicedqty.
        if (uninvoicedAmt.compareTo(BigDecimal.ZERO) == 0) {
            row.set("e_invoicedqty", qty);
            row.set("e_uninvoicedqty", BigDecimal.ZERO);
        } else {
            BigDecimal actualTaxPrice = row.getBigDecimal("e_acttaxunitprice"); // 实际含税单价
            if (actualTaxPrice.compareTo(BigDecimal.ZERO) != 0) {
                // 用累账金额除含税单价就是累账数量
                BigDecimal invoicedQty = invoicedAmt.divide(actualTaxPrice, qty.scale(), RoundingMode.HALF_UP);
                row.set("e_invoicedqty", invoicedQty);
                row.set("e_uninvoicedqty", qty.subtract(invoicedQty));
            }
        }
        // The keys "entryRowDisposeAmt" and "entryRowDisposeLocAmt" are read by name in
        // disposeSourceBillNew, so both places must use the same spelling.
        Map disposeAmt = new HashMap<>();
        disposeAmt.put("entryRowDisposeAmt", entryRowDisposeAmt);
        disposeAmt.put("entryRowDisposeLocAmt", entryRowDisposeLocAmt);
        return disposeAmt;
    }

    private void disposeSourceBillNew(DynamicObject invoice, DynamicObject[] sourceBills, List<Long> relationIdList) {
        logger.info("dispose new start.");
        // 按单据日期将应收单排序（时间先后顺序）
        Arrays.sort(sourceBills, new Comparator<DynamicObject>() {
            public int compare(DynamicObject o1, DynamicObject o2) {
                Date bizDate1 = o1.getDate("bizdate");//单据日期
                Date bizDate2 = o2.getDate("bizdate");
                return bizDate1.compareTo(bizDate2);// 正序排列，越早单据日期越靠前
            }
        });
        //发票单据未指定金额
        BigDecimal associatedAmt = invoice.getBigDecimal("associatedamt");
        // Example: recamount 1000 with associatedamt 400 leaves 600 to assign.
        BigDecimal unAassociatedAmt = invoice.getBigDecimal("recamount").subtract(associatedAmt);
        BigDecimal currentAssociatedAmt = BigDecimal.ZERO;
        //发票金额的本位币金额
        BigDecimal associatedLocamt = this.calcLocalAmt4Invoice(invoice, associatedAmt);
        //发票未指定金额的本位币金额
        BigDecimal unAassociatedLocAmt = invoice.getBigDecimal("reclocalamt").subtract(associatedLocamt);
        List<DynamicObject> invoiceRecordList = new LinkedList<>();
        //单据按time排序，单据内按line排序
        for (DynamicObject sourceBill : sourceBills) {
            // Once nothing remains, later bills are skipped completely: they get no record, no
            // link and no saved change.
            if(unAassociatedAmt.compareTo(BigDecimal.ZERO) == 0){
                break;
            }
            //  累账
            BigDecimal billDisposeAmt = BigDecimal.ZERO;
            BigDecimal billDisposeLocAmt = BigDecimal.ZERO;
            DynamicObjectCollection entry = sourceBill.getDynamicObjectCollection("entry");
            // 第一轮，先处理与未指定金额方向相反的行
            for (DynamicObject row : entry) {
                if(unAassociatedAmt.compareTo(BigDecimal.ZERO) == 0){
                    break;
                }
                //行累账
                Map<String, BigDecimal> disposeAmtMap = this.disposeSourceBillEntry(row, unAassociatedAmt, unAassociatedLocAmt, true);
                if(!disposeAmtMap.isEmpty()){
                    billDisposeAmt = billDisposeAmt.add(disposeAmtMap.get("entryRowDisposeAmt"));
                    unAassociatedAmt = unAassociatedAmt.subtract(disposeAmtMap.get("entryRowDisposeAmt"));
                    billDisposeLocAmt = billDisposeLocAmt.add(disposeAmtMap.get("entryRowDisposeLocAmt"));
                    unAassociatedLocAmt = unAassociatedLocAmt.subtract(disposeAmtMap.get("entryRowDisposeLocAmt"));
                }
            }
            // 第二轮，处理与未指定金额方向相同的行
            for (DynamicObject row : entry) {
                if(unAassociatedAmt.compareTo(BigDecimal.ZERO) == 0){
                    break;
                }
                //行累账
                Map<String, BigDecimal> disposeAmtMap = this.disposeSourceBillEntry(row, unAassociatedAmt, unAassociatedLocAmt, false);
                if(!disposeAmtMap.isEmpty()){
                    billDisposeAmt = billDisposeAmt.add(disposeAmtMap.get("entryRowDisposeAmt"));
                    unAassociatedAmt = unAassociatedAmt.subtract(disposeAmtMap.get("entryRowDisposeAmt"));
                    billDisposeLocAmt = billDisposeLocAmt.add(disposeAmtMap.get("entryRowDisposeLocAmt"));
                    unAassociatedLocAmt = unAassociatedLocAmt.subtract(disposeAmtMap.get("entryRowDisposeLocAmt"));
                }
            }
            logger.info("执行新反写逻辑:源单单号为:{},未开票金额:{},反写总金额:{}.", sourceBill.getString("billno"), sourceBill.getBigDecimal("uninvoicedamt"), billDisposeAmt);
            // Header totals move by the sum of the row disposals, so header and rows stay
            // consistent as long as they were consistent before.
            sourceBill.set("invoicedamt", sourceBill.getBigDecimal("invoicedamt").add(billDisposeAmt));
            sourceBill.set("uninvoicedamt", sourceBill.getBigDecimal("uninvoicedamt").subtract(billDisposeAmt));
            sourceBill.set("invoicedlocalamt", sourceBill.getBigDecimal("invoicedlocalamt").add(billDisposeLocAmt));
            sourceBill.set("uninvoicedlocalamt", sourceBill.getBigDecimal("uninvoicedlocalamt").subtract(billDisposeLocAmt));
            currentAssociatedAmt = currentAssociatedAmt.add(billDisposeAmt);
            //明细关系记录
            DynamicObject invoiceRecord = BusinessDataServiceHelper.newDynamicObject("ar_appoint_record");
            invoiceRecord.set("arfinbillid", sourceBill.get("id"));
            invoiceRecord.set("invoiceid", invoice.get("id"));
            invoiceRecord.set("createtime", new java.sql.Time(new java.util.Date().getTime()));
            invoiceRecord.set("associatedamt", billDisposeAmt);
            invoiceRecordList.add(invoiceRecord);
            relationIdList.add(sourceBill.getLong("id"));
        }
        //保存明细关系和源单
        SaveServiceHelper.save(invoiceRecordList.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(sourceBills);
        logger.info("Save sourceBills and record success.");

        //发票单累账
        BigDecimal restofCurrentAssociatedAmt = currentAssociatedAmt;
        DynamicObjectCollection invoiceEntry = invoice.getDynamicObjectCollection("entry");
        //第一轮，先处理与本次指定金额方向相反的行
        for(int i = 0; i < invoiceEntry.size(); i++){
            DynamicObject row = invoiceEntry.get(i);
            BigDecimal entryRecAmount = row.getBigDecimal("e_recamount");
            BigDecimal entryAssociatedAmt = row.getBigDecimal("e_associatedamt");
            BigDecimal entryUnAssociatedAmt = entryRecAmount.subtract(entryAssociatedAmt);
            // First pass: rows whose amount has the opposite sign to the total are set fully
            // associated and their unassigned part is subtracted, which increases what the
            // same-sign rows receive. For a total of 500 and a row of -100 with nothing assigned
            // yet, the row becomes -100 and 600 remains.
            boolean isSameSigNum = restofCurrentAssociatedAmt.signum() == entryRecAmount.signum();
            if(isSameSigNum){
                continue;
            }else {
                row.set("e_associatedamt", entryRecAmount);
                restofCurrentAssociatedAmt = restofCurrentAssociatedAmt.subtract(entryUnAssociatedAmt);
            }
        }
        //第二轮,未指定符号相同
        for(int i = 0; i < invoiceEntry.size(); i++){
            DynamicObject row = invoiceEntry.get(i);
            BigDecimal entryRecAmount = row.getBigDecimal("e_recamount");
            BigDecimal entryAssociatedAmt = row.getBigDecimal("e_associatedamt");
            BigDecimal entryUnAssociatedAmt = entryRecAmount.subtract(entryAssociatedAmt);
            BigDecimal entryCurrentAssociatedAmt = BigDecimal.ZERO;
            boolean isSameSigNum = restofCurrentAssociatedAmt.signum() == entryRecAmount.signum();
            // Second pass fills same-sign rows in order until the total is spent: a row gets its
            // whole unassigned part when the remainder covers it in absolute value, otherwise the
            // rest. For 600 remaining and rows with 400 and 300 unassigned, the first is completed
            // and the second gets 200.
            if(isSameSigNum && restofCurrentAssociatedAmt.compareTo(BigDecimal.ZERO) != 0){
                if(restofCurrentAssociatedAmt.abs().compareTo(entryUnAssociatedAmt.abs()) >= 0) {
                    entryCurrentAssociatedAmt = entryCurrentAssociatedAmt.add(entryUnAssociatedAmt);
                    row.set("e_associatedamt", entryRecAmount);
                } else {
                    entryCurrentAssociatedAmt = restofCurrentAssociatedAmt;
                    row.set("e_associatedamt", entryAssociatedAmt.add(restofCurrentAssociatedAmt));
                }
                // 减去分配掉的部分
                restofCurrentAssociatedAmt = restofCurrentAssociatedAmt.subtract(entryCurrentAssociatedAmt);
            }else {
                continue;
            }
        }
        logger.info("执行新反写逻辑:发票单号为:{},关联开票金额:{},反写总金额:{}.", invoice.getString("billno"), invoice.getBigDecimal("associatedamt"), currentAssociatedAmt);
        // The header grows by the amount taken from the bills, not by what the rows received.
        invoice.set("associatedamt", invoice.getBigDecimal("associatedamt").add(currentAssociatedAmt));
        // 发票单指定金额
        SaveServiceHelper.save(new DynamicObject[]{invoice});
    }

    /**
     * Older assignment path: links every passed bill through recordRelation before allocating,
     * then allocates with disposeSourceBill. It writes no ar_appoint_record rows, which is what
     * later makes such data count as historical in isOldAppoint.
     */
    @Deprecated
    public void appoint(DynamicObject invoice, DynamicObject[] sourceBills) {
        //指定校验
        this.appointValidate(invoice, sourceBills);
        this.recordRelation(invoice, sourceBills);
        this.disposeSourceBill(invoice, sourceBills);
    }

    /**
     * Runs only the invoice checks, since an empty bill array skips the per-bill loop.
     */
    public void appointValidate(Long invoiceId){
        //加载发票单
        QFilter invoiceFilter = new QFilter("id", "=", invoiceId);
        List<String> invoiceRequiredFields = getInvoiceRequiredFields();
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("ar_invoice", String.join(",", invoiceRequiredFields), new QFilter[]{invoiceFilter});
        appointValidate(invoice, new DynamicObject[]{});
    }

    /**
     * Throws a KDBizException at the first failed rule: invoice billstatus must be "C", the
     * invoice must still have unassigned amount, and each bill must have non-zero uninvoiced
     * amount and the audit status from BillStatusEnum.
     */
    public void appointValidate(DynamicObject invoice, DynamicObject[] sourceBills) {
        //已审核的发票才能指定源单
        String billStatus = invoice.getString("billstatus");
        if (!"C".equals(billStatus)) {
            String messgae = ResManager.loadKDString("只有已审核的发票才能指定源单。", "InvoiceSourceAppointor_4", "fi-ar-business");
            throw new KDBizException(messgae);
        }
        //开票单是否已经全部指定
        BigDecimal associatedAmt = invoice.getBigDecimal("associatedamt");
        BigDecimal recAmt = invoice.getBigDecimal("recamount");
        //按绝对值比较，支持负金额发票
        if (recAmt.abs().compareTo(associatedAmt.abs()) <= 0) {
            String messgae = ResManager.loadKDString("发票金额已经全部指定源单。 ", "InvoiceSourceAppointor_3", "fi-ar-business");
            throw new KDBizException(messgae);
        }
        //应收单校验未开票金额不为0
        for (DynamicObject sourceBill : sourceBills) {
            //未开票金额
            BigDecimal unInvoicedAmt = sourceBill.getBigDecimal("uninvoicedamt");
            // Comparing zero with the absolute value rejects only an exact zero; any non-zero
            // uninvoiced amount of either sign passes.
            if (BigDecimal.ZERO.compareTo(unInvoicedAmt.abs()) >= 0) {
                String messgae = ResManager.loadKDString("财务应收单：%s 已经全部开票，不能再关联发票。", "InvoiceSourceAppointor_2", "fi-ar-business");
                throw new KDBizException(String.format(messgae, sourceBill.getString("billno")));
            }
            //只有已审核的应收单才能被关联
            if(!BillStatusEnum.AUDIT.getValue().equals(sourceBill.getString("billstatus"))) {
                String messgae = ResManager.loadKDString("财务应收单：%s 非审核态单据，不能关联发票。", "InvoiceSourceAppointor_8", "fi-ar-business");
                throw new KDBizException(String.format(messgae, sourceBill.getString("billno")));
            }
        }
    }

    /**
     * Links every bill passed in, whatever the later allocation gives it, using the entity name of
     * the first bill; an empty array fails on the index.
     */
    private void recordRelation(DynamicObject invoice, DynamicObject[] sourceBills) {
        //保存应收单和发票关联关系
        String sourceEntityKey = sourceBills[0].getDataEntityType().getName();
        //一对多关联关系
        List<Long> sourceBillIds = Arrays.stream(sourceBills).map(sb -> sb.getLong("id")).collect(Collectors.toList());
        BOTPHelper.saveApRation4Unite(invoice, sourceEntityKey, sourceBillIds);
    }

    /**
     * Older allocation: bills are sorted by bizdate and their rows filled in a single pass with
     * signed comparisons. After the bills are saved, the total taken is spread over the invoice
     * rows the same way.
     */
    private void disposeSourceBill(DynamicObject invoice, DynamicObject[] sourceBills) {
        logger.info("dispose start.");
        // 按单据日期将应收单排序（时间先后顺序）
        Arrays.sort(sourceBills, new Comparator<DynamicObject>() {
            public int compare(DynamicObject o1, DynamicObject o2) {
                Date bizDate1 = o1.getDate("bizdate");//单据日期
                Date bizDate2 = o2.getDate("bizdate");
                return bizDate1.compareTo(bizDate2);// 正序排列，越早单据日期越靠前
            }
        });
        //发票单据未指定金额
        BigDecimal associatedAmt = invoice.getBigDecimal("associatedamt");
        BigDecimal unAassociatedAmt = invoice.getBigDecimal("recamount").subtract(associatedAmt);
        BigDecimal currentAssociatedAmt = BigDecimal.ZERO;
        //发票金额的本位币金额
        String quotation = invoice.getString("quotation");
        int precision = invoice.getInt("basecurrency.amtprecision");
        BigDecimal exchangeRate = invoice.getBigDecimal("exchangerate");
        BigDecimal associatedLocamt = BigDecimal.ZERO;
        if ("1".equals(quotation)) {
            // Same conversion as calcLocalAmt4Invoice, written inline.
            associatedLocamt = associatedAmt.divide(exchangeRate, precision, BigDecimal.ROUND_HALF_UP);
        } else {
            associatedLocamt = associatedAmt.multiply(exchangeRate).setScale(precision, BigDecimal.ROUND_HALF_UP);
        }
        //发票未指定金额的本位币金额
        BigDecimal unAassociatedLocAmt = invoice.getBigDecimal("reclocalamt").subtract(associatedLocamt);
        //单据按time排序，单据内按line排序
        for (DynamicObject sourceBill : sourceBills) {
            //每轮账
            BigDecimal billDisposeAmt = BigDecimal.ZERO;
            BigDecimal billDisposeLocAmt = BigDecimal.ZERO;
            DynamicObjectCollection entry = sourceBill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                //源单行未开票金额
                BigDecimal uninvoiceAmt = row.getBigDecimal("e_uninvoicedamt");
                BigDecimal uninvoiceLocAmt = row.getBigDecimal("e_uninvoicedlocalamt");
                BigDecimal entryRowDisposeAmt = BigDecimal.ZERO;
                BigDecimal entryRowDisposeLocAmt;
                // 该行是否被发票全部分配
                if (unAassociatedAmt.compareTo(uninvoiceAmt) >= 0) {
                    // 该行被全分配，存在未开票金额 <= 发票未指定
                    entryRowDisposeAmt = uninvoiceAmt;
                    entryRowDisposeLocAmt = uninvoiceLocAmt;
                } else {
                    // 顺序分配到能分多少是多少
                    entryRowDisposeAmt = unAassociatedAmt;
                    entryRowDisposeLocAmt = unAassociatedLocAmt;
                }
                // 行累账
                BigDecimal invoicedAmt = row.getBigDecimal("e_invoicedamt").add(entryRowDisposeAmt);
                row.set("e_invoicedamt", invoicedAmt);
                BigDecimal invoicedLocAmt = row.getBigDecimal("e_invoicedlocalamt").add(entryRowDisposeLocAmt);
                row.set("e_invoicedlocalamt", invoicedLocAmt);
                BigDecimal uninvoicedAmt = row.getBigDecimal("e_uninvoicedamt").subtract(entryRowDisposeAmt);
                row.set("e_uninvoicedamt", uninvoicedAmt);
                BigDecimal uninvoicedLocAmt = row.getBigDecimal("e_uninvoicedlocalamt").subtract(entryRowDisposeLocAmt);
                row.set("e_uninvoicedlocalamt", uninvoicedLocAmt);

                // 计算折算累账数量
                BigDecimal qty = row.getBigDecimal("e_quantity"); // 订单数量
                if (uninvoicedAmt.compareTo(BigDecimal.ZERO) == 0) {
                    row.set("e_invoicedqty", qty);
                    row.set("e_uninvoicedqty", BigDecimal.ZERO);
                } else {
                    BigDecimal actualTaxPrice = row.getBigDecimal("e_acttaxunitprice"); // 实际含税单价
                    if (actualTaxPrice.compareTo(BigDecimal.ZERO) != 0) {
                        // 用累账金额除含税单价就是累账数量
                        BigDecimal invoicedQty = invoicedAmt.divide(actualTaxPrice, qty.scale(), RoundingMode.HALF_UP);
                        row.set("e_invoicedqty", invoicedQty);
                        row.set("e_uninvoicedqty", qty.subtract(invoicedQty));
                    }
                }
                //本轮累账
                billDisposeAmt = billDisposeAmt.add(entryRowDisposeAmt);
                unAassociatedAmt = unAassociatedAmt.subtract(entryRowDisposeAmt);
                billDisposeLocAmt = billDisposeLocAmt.add(entryRowDisposeLocAmt);
                unAassociatedLocAmt = unAassociatedLocAmt.subtract(entryRowDisposeLocAmt);
            }
            logger.info("源单单号为:{},未开票金额:{},反写总金额:{}.", sourceBill.getString("billno"), sourceBill.getBigDecimal("uninvoicedamt"), billDisposeAmt);
            sourceBill.set("invoicedamt", sourceBill.getBigDecimal("invoicedamt").add(billDisposeAmt));
            sourceBill.set("uninvoicedamt", sourceBill.getBigDecimal("uninvoicedamt").subtract(billDisposeAmt));
            sourceBill.set("invoicedlocalamt", sourceBill.getBigDecimal("invoicedlocalamt").add(billDisposeLocAmt));
            sourceBill.set("uninvoicedlocalamt", sourceBill.getBigDecimal("uninvoicedlocalamt").subtract(billDisposeLocAmt));
            currentAssociatedAmt = currentAssociatedAmt.add(billDisposeAmt);
        }
        // Bills are saved before the invoice, inside whatever transaction the caller opened.
        SaveServiceHelper.save(sourceBills);
        logger.info("Save sourceBills success.");

        //发票单累账
        BigDecimal restofCurrentAssociatedAmt = currentAssociatedAmt;
        DynamicObjectCollection invoiceEntry = invoice.getDynamicObjectCollection("entry");
        for (DynamicObject row : invoiceEntry) {
            // 计算该行本次开票金额
            BigDecimal entryRecAmount = row.getBigDecimal("e_recamount");//行金额
            BigDecimal entryAssociatedAmt = row.getBigDecimal("e_associatedamt");//指定金额
            BigDecimal entryUnAssociatedAmt = entryRecAmount.subtract(entryAssociatedAmt);//未指定金额
            BigDecimal entryCurrentAssociatedAmt = BigDecimal.ZERO;//本次指定金额
            // 剩余本次指定金额是否足够覆盖该行未指定金额
            if (restofCurrentAssociatedAmt.compareTo(entryUnAssociatedAmt) >= 0) {
                // 该行被全分配
                entryCurrentAssociatedAmt = entryUnAssociatedAmt;
                row.set("e_associatedamt", entryRecAmount);
            } else {
                // 顺序分配到能分多少是多少
                entryCurrentAssociatedAmt = restofCurrentAssociatedAmt;
                row.set("e_associatedamt", entryAssociatedAmt.add(restofCurrentAssociatedAmt));
            }
            // 减去分配掉的部分
            restofCurrentAssociatedAmt = restofCurrentAssociatedAmt.subtract(entryCurrentAssociatedAmt);
        }
        logger.info("发票单号为:{},关联开票金额:{},反写总金额:{}.", invoice.getString("billno"), invoice.getBigDecimal("associatedamt"), currentAssociatedAmt);
        invoice.set("associatedamt", invoice.getBigDecimal("associatedamt").add(currentAssociatedAmt));
        // 发票单指定金额
        SaveServiceHelper.save(new DynamicObject[]{invoice});
    }

    /**
     * Finds the bills through BOTP source links rather than through records, and returns silently
     * when the invoice has none. Otherwise it uses the same lock order, lock release and
     * transaction rollback handling as appoint.
     */
    public void antiAppoint(Long invoiceId) {
        Map<String, HashSet<Long>> sourceBillInfos = BFTrackerServiceHelper.findSourceBills("ar_invoice", new Long[]{invoiceId});
        HashSet<Long> sourceBillIds = sourceBillInfos.get("ar_finarbill");
        //源单为空
        if (sourceBillIds == null || sourceBillIds.isEmpty()) {
            return;
        }
        Set<Long> invoiceIdSet = Collections.singleton(invoiceId);
        //申请单号、发票单号锁
        MutexLockHelper.requireMutex("ar_finarbill", sourceBillIds, "appointsrc", ResManager.loadKDString("并发冲突，财务应收单申请互斥锁失败，稍后再试。", "InvoiceSourceAppointor_6", "fi-ar-business"));
        try {
            MutexLockHelper.requireMutex("ar_invoice", invoiceIdSet, "appointsrc", ResManager.loadKDString("并发冲突，开票单申请互斥锁失败，稍后再试。", "InvoiceSourceAppointor_7", "fi-ar-business"));
        } catch (Exception e) {
            MutexLockHelper.batchRelease("ar_finarbill", sourceBillIds, "appointsrc");
            throw e;
        }
        try {
            try (TXHandle tx = TX.required()) {
                try {
                    //加载发票单
                    QFilter invoiceFilter = new QFilter("id", "=", invoiceId);
                    List<String> invoiceRequiredFields = getInvoiceRequiredFields();
                    DynamicObject invoice = BusinessDataServiceHelper.loadSingle("ar_invoice", String.join(",", invoiceRequiredFields), new QFilter[]{invoiceFilter});
                    //加载源单
                    QFilter idFilter = new QFilter("id", "in", sourceBillIds);
                    List<String> sourceRequiredFields = getSourceRequiredFields();
                    DynamicObject[] sourceBills = BusinessDataServiceHelper.load("ar_finarbill", String.join(",", sourceRequiredFields), new QFilter[]{idFilter});
                    //是否老数据指定反写
                    if(isOldAppoint(invoice, sourceBills)){
                        this.antiAppoint(invoice, sourceBillIds);
                    }else {
                        //执行新反写逻辑
                        this.antiAppointNew(invoice, sourceBills);
                    }
                    //锁释放已在finally里完成
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        } finally {//释放锁
            MutexLockHelper.batchRelease("ar_finarbill", sourceBillIds, "appointsrc");
            MutexLockHelper.batchRelease("ar_invoice", invoiceIdSet, "appointsrc");
        }
    }

    /**
     * Validates, loads this invoice's records for these bills, and sums them per invoice-bill
     * pair. It then returns those amounts to the bill rows, deletes the records and removes each
     * BOTP link.
     */
    public void antiAppointNew(DynamicObject invoice, DynamicObject[] sourceBills) {
        Set<Long> sourceBillIds = Arrays.stream(sourceBills).map(sb -> sb.getLong("id")).collect(Collectors.toSet());
        //校验
        this.antiAppointValidate(invoice);
        // 获取开票单在应收单的指定记录
        DynamicObject[] appointRecords = getInvoiceAppointRecord(invoice.getLong("id"), sourceBillIds);
        // Keys have the form invoiceId_billId, matching the key built from invoice.get("id") and
        // sourceBill.get("id") in reverseSourceBillNew.
        Map<String, BigDecimal> appointRecordMap  = getInvoiceAppointAmtMap(appointRecords, new String[]{"invoiceid", "arfinbillid"});
        this.reverseSourceBillNew(invoice, sourceBills, appointRecordMap);
        //删除关系记录
        QFilter recordFilter = new QFilter("id", "in", Arrays.stream(appointRecords).map(sb -> sb.getLong("id")).collect(Collectors.toSet()));
        DeleteServiceHelper.delete("ar_appoint_record", new QFilter[]{recordFilter});
        //删除关联关系
        for (Long srcBillId : sourceBillIds) {
            BOTPHelper.deleteRelation("ar_invoice", invoice.getLong("id"), srcBillId);
        }
    }

    /**
     * 行处理：
     * 规则：如果剩余反写金额小于当前行已开票金额，按剩余反写金额反写，否则当前行已开票金额全部反写
     *
     * @param row 源单行
     * @param restofAmt 剩余反写金额
     * @param restofLocAmt 剩余反写金额（本位币）
     * @param isDiffSigNum 为true时只处理方向不同的行，否则只处理方向相同的行
     * @return  【原币】累账金额、【本位币】累账金额
     */
    private Map<String, BigDecimal> reverseSourceBillEntry(DynamicObject row, BigDecimal restofAmt, BigDecimal restofLocAmt, boolean isDiffSigNum){
        // Mirror of disposeSourceBillEntry: rows are chosen by the sign of their invoiced amount
        // against the amount still to give back, with isDiffSigNum selecting opposite-sign or
        // same-sign rows.
        BigDecimal oldInvoicedAmt = row.getBigDecimal("e_invoicedamt");
        BigDecimal oldInvoicedLocAmt = row.getBigDecimal("e_invoicedlocalamt");
        boolean isSameSigNum = restofAmt.signum() == oldInvoicedAmt.signum();
        if(isSameSigNum && isDiffSigNum || !isSameSigNum && !isDiffSigNum){
            return new HashMap<>();
        }
        BigDecimal entryRowDisposeAmt = BigDecimal.ZERO;
        BigDecimal entryRowDisposeLocAmt;
        // 该行是否被全部反写
        if(!isDiffSigNum && restofAmt.abs().compareTo(oldInvoicedAmt.abs()) < 0){ //同正同负已开票都要找绝对值最小的反写
            entryRowDisposeAmt = restofAmt;
            entryRowDisposeLocAmt = restofLocAmt;
        }else {
            entryRowDisposeAmt = oldInvoicedAmt;
            entryRowDisposeLocAmt = oldInvoicedLocAmt;
        }
        // 反写行累账
        BigDecimal currentUninvoicedAmt = row.getBigDecimal("e_uninvoicedamt").add(entryRowDisposeAmt);
        row.set("e_uninvoicedamt", currentUninvoicedAmt);
        BigDecimal currentUninvoicedLocAmt = row.getBigDecimal("e_uninvoicedlocalamt").add(entryRowDisposeLocAmt);
        row.set("e_uninvoicedlocalamt", currentUninvoicedLocAmt);
        BigDecimal currentInvoicedAmt = row.getBigDecimal("e_invoicedamt").subtract(entryRowDisposeAmt);
        row.set("e_invoicedamt", currentInvoicedAmt);
        BigDecimal currentInvoicedLocAmt = row.getBigDecimal("e_invoicedlocalamt").subtract(entryRowDisposeLocAmt);
        row.set("e_invoicedlocalamt", currentInvoicedLocAmt);
        // 计算折算累账数量
        BigDecimal qty = row.getBigDecimal("e_quantity"); // 订单数量
        // A row left with nothing invoiced has its whole quantity moved back to e_uninvoicedqty,
        // without using the price.
        if (currentInvoicedAmt.compareTo(BigDecimal.ZERO) == 0) {
            row.set("e_invoicedqty", BigDecimal.ZERO);
            row.set("e_uninvoicedqty", qty);
        } else {
            BigDecimal actualTaxPrice = row.getBigDecimal("e_acttaxunitprice"); // 实际含税单价
            if (actualTaxPrice.compareTo(BigDecimal.ZERO) != 0) {
                // 用累账金额除含税单价就是累账数量
                BigDecimal invoicedQty = currentInvoicedAmt.divide(actualTaxPrice, qty.scale(), RoundingMode.HALF_UP);
                row.set("e_invoicedqty", invoicedQty);
                row.set("e_uninvoicedqty", qty.subtract(invoicedQty));
            }
        }
        Map reverseAmt = new HashMap<>();
        //累账：原币、本位币
        reverseAmt.put("entryRowDisposeAmt", entryRowDisposeAmt);
        reverseAmt.put("entryRowDisposeLocAmt", entryRowDisposeLocAmt);
        return reverseAmt;
    }

    /**
     * Each bill gets back exactly what its records allocated for this invoice, so every bill
     * passed in is expected to have at least one record in the map.
     */
    private void reverseSourceBillNew(DynamicObject invoice, DynamicObject[] sourceBills, Map<String, BigDecimal> appointRecord) {
        logger.info("reverse new start.");
        for (DynamicObject sourceBill : sourceBills) {
            //反向累账
            BigDecimal billDisposeAmt = BigDecimal.ZERO;
            BigDecimal billDisposeLocAmt = BigDecimal.ZERO;
            //单据行
            DynamicObjectCollection entry = sourceBill.getDynamicObjectCollection("entry");
            //开票与源单的明细关联记录
            String key = invoice.get("id") + "_" + sourceBill.get("id");
            BigDecimal restofAmt = appointRecord.get(key);
            // Records hold only the original-currency amount, so the local amount to return is
            // derived from it with the invoice's current rate.
            BigDecimal restofLocAmt = this.calcLocalAmt4Invoice(invoice, restofAmt);
            // 第一轮，先处理与反写金额方向相反的行
            for (DynamicObject row : entry) {
                //反写完成，结束
                if(restofAmt.compareTo(BigDecimal.ZERO) == 0){
                    break;
                }
                // 行反写
                Map<String, BigDecimal> disposeAmtMap = this.reverseSourceBillEntry(row, restofAmt, restofLocAmt, true);
                if(!disposeAmtMap.isEmpty()){
                    billDisposeAmt = billDisposeAmt.add(disposeAmtMap.get("entryRowDisposeAmt"));
                    restofAmt = restofAmt.subtract(disposeAmtMap.get("entryRowDisposeAmt"));
                    billDisposeLocAmt = billDisposeLocAmt.add(disposeAmtMap.get("entryRowDisposeLocAmt"));
                    restofLocAmt = restofLocAmt.subtract(disposeAmtMap.get("entryRowDisposeLocAmt"));
                }
            }
            // 第二轮，同正同负
            for (DynamicObject row : entry) {
                //反写完成，结束
                if(restofAmt.compareTo(BigDecimal.ZERO) == 0){
                    break;
                }
                // 行反写
                Map<String, BigDecimal> disposeAmtMap = this.reverseSourceBillEntry(row, restofAmt, restofLocAmt, false);
                if(!disposeAmtMap.isEmpty()){
                    billDisposeAmt = billDisposeAmt.add(disposeAmtMap.get("entryRowDisposeAmt"));
                    restofAmt = restofAmt.subtract(disposeAmtMap.get("entryRowDisposeAmt"));
                    billDisposeLocAmt = billDisposeLocAmt.add(disposeAmtMap.get("entryRowDisposeLocAmt"));
                    restofLocAmt = restofLocAmt.subtract(disposeAmtMap.get("entryRowDisposeLocAmt"));
                }
            }
            logger.info("执行新反写逻辑:源单单号为:{},未开票金额:{},反写总金额:{}.", sourceBill.getString("billno"), sourceBill.getBigDecimal("uninvoicedamt"), billDisposeAmt);
            // Header totals move by the sum of row reversals, the reverse of what
            // disposeSourceBillNew added.
            sourceBill.set("uninvoicedamt", sourceBill.getBigDecimal("uninvoicedamt").add(billDisposeAmt));
            sourceBill.set("invoicedamt", sourceBill.getBigDecimal("invoicedamt").subtract(billDisposeAmt));
            sourceBill.set("uninvoicedlocalamt", sourceBill.getBigDecimal("uninvoicedlocalamt").add(billDisposeLocAmt));
            sourceBill.set("invoicedlocalamt", sourceBill.getBigDecimal("invoicedlocalamt").subtract(billDisposeLocAmt));
        }
        SaveServiceHelper.save(sourceBills);
        logger.info("Save new sourceBills success.");
        //开票单累账
        logger.info("执行新反写逻辑:发票单号为:{},关联开票金额:{}.", invoice.getString("billno"), invoice.getBigDecimal("associatedamt"));
        // Cancelling always clears the whole invoice, header and every row, whatever the per-bill
        // sums were.
        invoice.set("associatedamt", BigDecimal.ZERO);
        DynamicObjectCollection invoiceEntry = invoice.getDynamicObjectCollection("entry");
        for (DynamicObject row : invoiceEntry) {
            row.set("e_associatedamt", BigDecimal.ZERO);
        }
        SaveServiceHelper.save(new DynamicObject[]{invoice});
    }

    /**
     * Both filters apply together, so only records pairing this invoice with one of the given
     * bills are returned.
     */
    private DynamicObject[] getInvoiceAppointRecord(Long invoiceId, Set<Long> sourceBillIds){
        QFilter invoiceFilter = new QFilter("invoiceid", "=", invoiceId);
        QFilter sourceFilter = new QFilter("arfinbillid", "in", sourceBillIds);
        List<String> recordRequiredFields = getRecordRequiredFields();
        DynamicObject[] appointRecords = BusinessDataServiceHelper.load("ar_appoint_record", String.join(",", recordRequiredFields), new QFilter[]{invoiceFilter, sourceFilter});
        return  appointRecords;
    }

    /**
     * Builds each key by joining the values of keyFields with "_" and sums associatedamt for
     * records sharing a key. For example, two records for invoice 5 and bill 9 with 100 and 50
     * give "5_9" mapped to 150.
     */
    private Map<String, BigDecimal> getInvoiceAppointAmtMap(DynamicObject[] appointRecords, String[] keyFields){
        Map<String, BigDecimal> appointRecordMap = new HashMap<>();
        for(DynamicObject appointRecord : appointRecords){
            StringBuilder key = new StringBuilder();
            for(int i = 0; i < keyFields.length; i++){
                if(i > 0){
                    key.append("_");
                }
                key.append(appointRecord.get(keyFields[i]));
            }
            String keyStr = key.toString();
            if(appointRecordMap.get(keyStr) == null){
                appointRecordMap.put(keyStr, appointRecord.getBigDecimal("associatedamt"));
            }else {
                appointRecordMap.put(keyStr, appointRecordMap.get(keyStr).add(appointRecord.getBigDecimal("associatedamt")));
            }
        }
        return appointRecordMap;
    }

    /**
     * Fields requested whenever ar_appoint_record rows are loaded in this class.
     */
    public List<String> getRecordRequiredFields() {
        ArrayList<String> selectors = new ArrayList<>();
        selectors.add("arfinbillid");
        selectors.add("invoiceid");
        selectors.add("createtime");
        selectors.add("associatedamt");
        return selectors;
    }

    /**
     * Older reversal with bill ids supplied: loads the bills, validates, reverses from the invoice
     * total and deletes the BOTP links. It leaves ar_appoint_record untouched.
     */
    @Deprecated
    public void antiAppoint(DynamicObject invoice, HashSet<Long> sourceBillIds) {
        // 源单据
        QFilter idFilter = new QFilter("id", "in", sourceBillIds);
        List<String> sourceRequiredFields = getSourceRequiredFields();
        DynamicObject[] sourceBills = BusinessDataServiceHelper.load("ar_finarbill", String.join(",", sourceRequiredFields), new QFilter[]{idFilter});
        //校验
        this.antiAppointValidate(invoice);
        this.reverseSourceBill(invoice, sourceBills);
        //删除关联关系
        for (Long srcBillId : sourceBillIds) {
            BOTPHelper.deleteRelation("ar_invoice", invoice.getLong("id"), srcBillId);
        }
    }

    /**
     * Same as the overload above, but it finds the linked bill ids itself and returns when there
     * are none. It takes no mutex and opens no transaction of its own, so it runs within whatever
     * the caller holds.
     */
    public void antiAppoint(DynamicObject invoice) {
        long invoiceId = invoice.getLong("id");
        Map<String, HashSet<Long>> sourceBillInfos = BFTrackerServiceHelper.findSourceBills("ar_invoice", new Long[]{invoiceId});
        HashSet<Long> sourceBillIds = sourceBillInfos.get("ar_finarbill");
        //源单为空
        if (sourceBillIds == null || sourceBillIds.isEmpty()) {
            return;
        }
        // 源单据
        QFilter idFilter = new QFilter("id", "in", sourceBillIds);
        List<String> sourceRequiredFields = getSourceRequiredFields();
        DynamicObject[] sourceBills = BusinessDataServiceHelper.load("ar_finarbill", String.join(",", sourceRequiredFields), new QFilter[]{idFilter});
        //校验
        this.antiAppointValidate(invoice);
        this.reverseSourceBill(invoice, sourceBills);
        //删除关联关系
        for (Long srcBillId : sourceBillIds) {
            BOTPHelper.deleteRelation("ar_invoice", invoiceId, srcBillId);
        }
    }

    /**
     * Loads the invoice with the standard field list and runs the cancellation checks on it.
     */
    public void antiAppointValidate(Long invoiceId){
        //加载发票单
        QFilter invoiceFilter = new QFilter("id", "=", invoiceId);
        List<String> invoiceRequiredFields = getInvoiceRequiredFields();
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("ar_invoice", String.join(",", invoiceRequiredFields), new QFilter[]{invoiceFilter});
        antiAppointValidate(invoice);
    }

    /**
     * Cancellation is refused when nothing is assigned, when the invoice was generated from an
     * ar_finarbill with a non-zero sourcebillid, or when BOTP finds any ar_finarbill target for
     * this invoice.
     */
    public void antiAppointValidate(DynamicObject invoice) {
        // 校验单据：是否已经指定源单
        if (invoice.getBigDecimal("associatedamt").compareTo(BigDecimal.ZERO) == 0) {
            String messgae = ResManager.loadKDString("该发票未指定源单，无需取消指定源单。 ", "InvoiceSourceAppointor_5", "fi-ar-business");
            throw new KDBizException(messgae);
        }
        // 源单是不是应收
        String srcBillType = invoice.getString("sourcebilltype");
        Long srcBillId = invoice.getLong("sourcebillid");
        if ("ar_finarbill".equals(srcBillType) && srcBillId != 0L) {
            String messgae = ResManager.loadKDString("源单为财务应收单的开票单，不允许取消指定。", "InvoiceSourceAppointor_9", "fi-ar-business");
            throw new KDBizException(messgae);
        }
        // 检查发票单是否已经推单
        Set<Long> tarBillIds = BOTPHelper.findTarBillIds("ar_invoice", (Long) invoice.getPkValue(), "ar_finarbill");
        if (!ObjectUtils.isEmpty(tarBillIds)) {
            String messgae = ResManager.loadKDString("该发票未指定源单，无需取消指定源单。 ", "InvoiceSourceAppointor_5", "fi-ar-business");
            throw new KDBizException(messgae);
        }
    }

    private void reverseSourceBill(DynamicObject invoice, DynamicObject[] sourceBills) {
        logger.info("reverse start.");
        //开票单需要反写的金额
        BigDecimal restofAmt = invoice.getBigDecimal("associatedamt");
        // The local amount to reverse is reclocalamt minus the local value of the unassigned part.
        // Example: recamount 1000, associatedamt 600, reclocalamt 7000 and rate 7 (multiplied)
        // give 400 unassigned, worth 2800, leaving 4200 to reverse.
        BigDecimal restofLocAmt = invoice.getBigDecimal("reclocalamt").subtract(this.calcLocalAmt4Invoice(invoice, invoice.getBigDecimal("recamount").subtract(restofAmt)));
        for (DynamicObject sourceBill : sourceBills) {
            //每轮反写
            BigDecimal billDisposeAmt = BigDecimal.ZERO;
            BigDecimal billDisposeLocAmt = BigDecimal.ZERO;
            DynamicObjectCollection entry = sourceBill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                //已开
                BigDecimal oldInvoicedAmt = row.getBigDecimal("e_invoicedamt");
                BigDecimal oldInvoicedLocAmt = row.getBigDecimal("e_invoicedlocalamt");
                //反写金额
                BigDecimal entryRowDisposeAmt = BigDecimal.ZERO;
                BigDecimal entryRowDisposeLocAmt;
                // 该行是否被全部反写
                if(restofAmt.compareTo(oldInvoicedAmt) >= 0) {
                    entryRowDisposeAmt = oldInvoicedAmt;
                    entryRowDisposeLocAmt = oldInvoicedLocAmt;
                }else {
                    entryRowDisposeAmt = restofAmt;
                    entryRowDisposeLocAmt = restofLocAmt;
                }
                // 反写行累账
                BigDecimal currentUninvoicedAmt = row.getBigDecimal("e_uninvoicedamt").add(entryRowDisposeAmt);
                row.set("e_uninvoicedamt", currentUninvoicedAmt);
                BigDecimal currentUninvoicedLocAmt = row.getBigDecimal("e_uninvoicedlocalamt").add(entryRowDisposeLocAmt);
                row.set("e_uninvoicedlocalamt", currentUninvoicedLocAmt);

                BigDecimal currentInvoicedAmt = row.getBigDecimal("e_invoicedamt").subtract(entryRowDisposeAmt);
                row.set("e_invoicedamt", currentInvoicedAmt);
                BigDecimal currentInvoicedLocAmt = row.getBigDecimal("e_invoicedlocalamt").subtract(entryRowDisposeLocAmt);
                row.set("e_invoicedlocalamt", currentInvoicedLocAmt);
                // 计算折算累账数量
                BigDecimal qty = row.getBigDecimal("e_quantity"); // 订单数量
                if (currentInvoicedAmt.compareTo(BigDecimal.ZERO) == 0) {
                    row.set("e_invoicedqty", BigDecimal.ZERO);
                    row.set("e_uninvoicedqty", qty);
                } else {
                    BigDecimal actualTaxPrice = row.getBigDecimal("e_acttaxunitprice"); // 实际含税单价
                    if (actualTaxPrice.compareTo(BigDecimal.ZERO) != 0) {
                        // 用累账金额除含税单价就是累账数量
                        BigDecimal invoicedQty = currentInvoicedAmt.divide(actualTaxPrice, qty.scale(), RoundingMode.HALF_UP);
                        row.set("e_invoicedqty", invoicedQty);
                        row.set("e_uninvoicedqty", qty.subtract(invoicedQty));
                    }
                }
                //本轮反写
                billDisposeAmt = billDisposeAmt.add(entryRowDisposeAmt);
                restofAmt = restofAmt.subtract(entryRowDisposeAmt);
                billDisposeLocAmt = billDisposeLocAmt.add(entryRowDisposeLocAmt);
                restofLocAmt = restofLocAmt.subtract(entryRowDisposeLocAmt);
            }
            logger.info("源单单号为:{},未开票金额:{},反写总金额:{}.", sourceBill.getString("billno"), sourceBill.getBigDecimal("uninvoicedamt"), billDisposeAmt);
            sourceBill.set("uninvoicedamt", sourceBill.getBigDecimal("uninvoicedamt").add(billDisposeAmt));
            sourceBill.set("invoicedamt", sourceBill.getBigDecimal("invoicedamt").subtract(billDisposeAmt));
            sourceBill.set("uninvoicedlocalamt", sourceBill.getBigDecimal("uninvoicedlocalamt").add(billDisposeLocAmt));
            sourceBill.set("invoicedlocalamt", sourceBill.getBigDecimal("invoicedlocalamt").subtract(billDisposeLocAmt));
        }
        SaveServiceHelper.save(sourceBills);
        logger.info("Save sourceBills success.");
        //开票单累账
        logger.info("发票单号为:{},关联开票金额:{}.", invoice.getString("billno"), invoice.getBigDecimal("associatedamt"));
        // As in the new path, the invoice header and all rows are reset to zero assigned.
        invoice.set("associatedamt", BigDecimal.ZERO);
        DynamicObjectCollection invoiceEntry = invoice.getDynamicObjectCollection("entry");
        for (DynamicObject row : invoiceEntry) {
            row.set("e_associatedamt", BigDecimal.ZERO);
        }
        SaveServiceHelper.save(new DynamicObject[]{invoice});
    }

    /**
     * 获取发票必填字段集合
     *
     * @return 字段集合
     */
    public List<String> getInvoiceRequiredFields() {
        ArrayList<String> selectors = new ArrayList<>();
        selectors.add("billno");
        selectors.add("e_recamount");
        selectors.add("e_reclocalamt");
        selectors.add("recamount");
        selectors.add("reclocalamt");
        selectors.add("associatedamt");
        selectors.add("e_associatedamt");
        selectors.add("sourcebilltype");
        selectors.add("billstatus");
        selectors.add("basecurrency");
        selectors.add("exchangerate");
        selectors.add("quotation");
        selectors.add("asstacttype");
        selectors.add("asstact");
        selectors.add("currency");
        selectors.add("sourcebilltype");
        selectors.add("sourcebillid");
        return selectors;
    }

    /**
     * 获取源单（接口内共用）必要字段集合
     *
     * @return 字段集合
     */
    public List<String> getSourceRequiredFields() {
        ArrayList<String> selectors = new ArrayList<>();
        selectors.add("bizdate");
        selectors.add("billno");
        selectors.add("billstatus");
        //开票金额
        selectors.add("invoicedamt");
        selectors.add("invoicedlocalamt");
        //未开票金额
        selectors.add("uninvoicedamt");
        selectors.add("uninvoicedlocalamt");
        //源单行
        selectors.add("e_invoicedamt");
        selectors.add("e_invoicedlocalamt");
        //未开票行
        selectors.add("e_uninvoicedamt");
        selectors.add("e_uninvoicedlocalamt");
        //反写行数量
        selectors.add("e_quantity");
        selectors.add("e_invoicedqty");
        selectors.add("e_uninvoicedqty");
        //反写行单价
        selectors.add("e_acttaxunitprice");
        return selectors;
    }
}
