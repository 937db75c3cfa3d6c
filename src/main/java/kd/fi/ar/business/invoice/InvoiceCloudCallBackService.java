/*
 * Processes callbacks from an invoice-issuing service for receivable invoices ("ar_invoice"):
 * issuing, write-off, abandoning, invalidating and restoring. The issue and invalidate paths take
 * a mutex on the invoice id, then open a transaction. They change the invoice status and keep the
 * linked business bill ("ar_busbill") in step. Issuing appends the invoice code and number to the
 * comma-separated lists on each business bill entry the invoice was drawn from. Invalidating
 * removes them again through clearSrcBusBill. Both directions use findSourceBillEntryId, which
 * climbs the link-tracker rows from an invoice entry to the business bill entry it came from.
 */
package kd.fi.ar.business.invoice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.MutexLockHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.service.helper.OpLogServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class InvoiceCloudCallBackService {
    private static Log logger = LogFactory.getLog(InvoiceCloudCallBackService.class);
    /**
     * Separator used by clearSrcBusBill both to split and to join the number and code lists.
     * String.split treats it as a regex, and a comma matches literally. writeBackBusBill writes a
     * literal comma instead of reading this field, so the two must stay equal.
     */
    private String splitStr = ",";

    /**
     * Only the first element is used to look up the invoice, so an empty list throws from get(0).
     * A single element takes the direct path. Several elements are handed to InvoiceSplitter, and
     * the "issuecallback" operation then runs on the last invoice it returns.
     */
    public void issueCallBack(List<Map<String, Object>> issueCallBackParams) {
        Map<String, Object> issueCallBackParam = issueCallBackParams.get(0);
        DynamicObject invoice = this.loadInvoiceForIssue(issueCallBackParam);
        if (invoice == null) {
            throw new KDBizException("None invoice was found.");
        } else {
            // The only id locked is the looked-up invoice's own. Split invoices produced later are
            // not locked separately.
            Set<Long> keySet = new HashSet<>(1);
            keySet.add(invoice.getLong("id"));
            String lockKey = "ar_invoice";
            String opKey = "issuecallback";
            String failReason = "In progress, try again later...";
            // The lock is taken before the try blocks, so if requireMutex throws, nothing is
            // released and no transaction is opened or closed.
            MutexLockHelper.requireMutex(lockKey, keySet, opKey, failReason);
            // Joins the current transaction or starts one. Any exception below marks it for
            // rollback, so the saves are undone together.
            TXHandle txHandle = TX.required();
            Throwable primaryError = null;
            try {
                DynamicObject[] invoices;
                try {
                    if (issueCallBackParams.size() == 1) {
                        InvoiceSplitter invoiceSplitter = new InvoiceSplitter();
                        // The direct path runs only when InvoiceSplitter does not flag the
                        // callback as error data and the status is not "9". Every other case falls
                        // to the else branch, which returns early.
                        if (!invoiceSplitter.isErrData(issueCallBackParam) && !"9".equals(invoice.get("invoicestatus"))) {
                            // The map is round-tripped through JSON so that totalAmount can be
                            // read as a BigDecimal whatever type the caller put in it.
                            JSONObject json = JSON.parseObject(JSON.toJSONString(issueCallBackParam), JSONObject.class);
                            BigDecimal totalAmount = json.getBigDecimal("totalAmount");
                            Object isPartErr = issueCallBackParam.get("isPartErr");
                            // issued amount below the receivable amount: handle as a partial failure
                            if (isPartErr == null && totalAmount.compareTo(invoice.getBigDecimal("recamount")) < 0) {
                                // Example: totalAmount 80 against recamount 100 goes here and
                                // returns. The "issuecallback" operation is skipped, while the
                                // finally blocks still release the lock and close the transaction.
                                invoiceSplitter.handlePartErr(invoice);
                                return;
                            }

                            // Status "1" is the value invalidCallBack later requires before it
                            // moves an invoice to "3".
                            invoice.set("invoicestatus", "1");
                            // When the callback carries an isPartErr key, both the amount check
                            // above and this write-back are skipped; only the status change is
                            // saved.
                            if (isPartErr == null) {
                                invoiceSplitter.writeBackInvoice(invoice, issueCallBackParam);
                            }

                            // The log is written before the save, so a failing save rolls the log
                            // back with it if the log shares the transaction.
                            OpLogServiceHelper.addLog("IssueCallBack", issueCallBackParam, new DynamicObject[]{invoice}, false);
                            SaveServiceHelper.save(new DynamicObject[]{invoice});
                            // Runs after the save, so the business bill is given the code and
                            // number now stored on the invoice.
                            this.writeBackBusBill(new DynamicObject[]{invoice});
                        } else {
                            // A withdrawal callback resets the status to "0". Any other error
                            // data, or an invoice already in status "9", is left untouched and the
                            // method returns.
                            if (!ObjectUtils.isEmpty(issueCallBackParam.get("interfaceCode")) && "BILL_WITH_DRAW".equals(issueCallBackParam.get("interfaceCode"))) {
                                invoice.set("invoicestatus", "0");
                                SaveServiceHelper.save(new DynamicObject[]{invoice});
                            }

                            return;
                        }
                    } else {
                        // Each element of the list describes one issued invoice. The splitter
                        // turns them into a list of invoices, and a null result keeps the
                        // originally loaded invoice for the operation below.
                        InvoiceSplitter invoiceSplitter = new InvoiceSplitter(issueCallBackParams);
                        List<DynamicObject> splitList = invoiceSplitter.split();
                        if (splitList != null) {
                            invoices = splitList.toArray(new DynamicObject[splitList.size()]);
                            this.writeBackBusBill(invoices);
                            OpLogServiceHelper.addLog("IssueCallBack", issueCallBackParams, invoices, false);
                            // The last split invoice becomes the single target of the
                            // "issuecallback" operation.
                            invoice = invoices[invoices.length - 1];
                        }
                    }

                    // A failed result is logged and then passed to OperationHelper.assertResult.
                    // An exception from there reaches the catch and marks the transaction for
                    // rollback.
                    if (invoice != null) {
                        invoices = new DynamicObject[]{invoice};
                        OperationResult opResult = OperationServiceHelper.executeOperate("issuecallback", "ar_invoice", invoices, null);
                        if (!opResult.isSuccess()) {
                            logger.info("------operationResult.Message------" + opResult.getMessage());
                            OperationHelper.assertResult(opResult);
                        }
                    }
                } catch (Exception e) {
                    // Rolls back every save made since TX.required, including the business bill
                    // write-back, before rethrowing.
                    txHandle.markRollback();
                    throw e;
                } finally {
                    // The lock is released in this inner finally, so it is freed before the
                    // transaction handle is closed, whether or not the work failed.
                    MutexLockHelper.batchRelease(lockKey, keySet, opKey);
                }

            } catch (Throwable t) {
                primaryError = t;
                throw t;
            } finally {
                // When the body already failed, an exception from close is attached as suppressed,
                // so the original error is the one that propagates.
                if (txHandle != null) {
                    if (primaryError != null) {
                        try {
                            txHandle.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        txHandle.close();
                    }
                }

            }


        }
    }

    /**
     * Returns null when no invoice has the given bill number; the caller turns that into a
     * KDBizException. billNo is cast to String, so a value of another type throws
     * ClassCastException. The selected fields are the ones the issue path and InvoiceSplitter
     * read, plus the entry ids needed for link tracking.
     */
    private DynamicObject loadInvoiceForIssue(Map<String, Object> issueCallBackParam) {
        String billNo = (String) issueCallBackParam.get("billNo");
        QFilter[] filters = new QFilter[]{new QFilter("billno", "=", billNo)};
        List<String> selectors = new ArrayList<>();
        selectors.add("serialno");
        selectors.add("invoicecode");
        selectors.add("invoiceno");
        selectors.add("pdfurl");
        selectors.add("invoicestatus");
        selectors.add("bizdate");
        selectors.add("drawer");
        selectors.add("recamount");
        selectors.add("auditor");
        selectors.add("redinvoice");
        selectors.add("invoicetype");
        selectors.add("invoicetypef7");
        selectors.add("redinfono");
        selectors.add("varianceamount");
        selectors.add("entry.id");
        return BusinessDataServiceHelper.loadSingle("ar_invoice", String.join(",", selectors), filters);
    }

    /**
     * The result is empty, or holds one key "sourceId" with the business bill entry id as a
     * string. It finds the link row whose target entry is targetBillEntryId. If that row's source
     * bill is the business bill, it records the source entry. Otherwise it recurses with the
     * source entry as the new target. Example: rows (target 11 ← bill 7 entry 21) and (target 21 ←
     * bill 5 entry 31) with arBusbillId 5 give sourceId "31". It can only climb links present in
     * the given list.
     */
    public Map<String, String> findSourceBillEntryId(List<BFRow> loadSourceRowIds, long targetBillEntryId, long arBusbillId) {
        Map<String, String> sourceBillEntryIdmap = new HashMap<>();
        if (sourceBillEntryIdmap.get(String.valueOf(targetBillEntryId)) != null) {
            return sourceBillEntryIdmap;
        } else {
            Iterator<BFRow> rowIterator = loadSourceRowIds.iterator();

            while (rowIterator.hasNext()) {
                BFRow bfRow = rowIterator.next();
                if (targetBillEntryId == bfRow.getId().getEntryId().longValue()) {
                    if (bfRow.getSId().getBillId().longValue() == arBusbillId) {
                        sourceBillEntryIdmap.put("sourceId", String.valueOf(bfRow.getSId().getEntryId()));
                        break;
                    }

                    // follow the link chain upwards until the business bill is reached
                    sourceBillEntryIdmap = this.findSourceBillEntryId(loadSourceRowIds, bfRow.getSId().getEntryId(), arBusbillId);
                    // An empty result from one branch lets the loop try other rows for the same
                    // target entry.
                    if (!sourceBillEntryIdmap.isEmpty()) {
                        break;
                    }
                }
            }

            return sourceBillEntryIdmap;
        }
    }

    /**
     * For every invoice in the array, the invoice code and number are appended to each business
     * bill entry its own entries trace back to. All changes are saved in one save at the end. The
     * business bill is located from the last invoice's links only, and that same bill is the one
     * written for every invoice in the array.
     */
    public void writeBackBusBill(DynamicObject[] invoices) {
        logger.info("writeBackBusBill begin");
        Map<String, HashSet<Long>> linkBills = BFTrackerServiceHelper.findSourceBills("ar_invoice", new Long[]{invoices[invoices.length - 1].getLong("id")});
        HashSet<Long> srcBusIds = linkBills.get("ar_busbill");
        // An invoice with no linked business bill writes nothing and saves nothing.
        if (ObjectUtils.isEmpty(srcBusIds)) {
            return;
        }

        // With several linked business bills, only the one the HashSet iterator yields first is
        // updated.
        Long srcBusId = srcBusIds.iterator().next();
        logger.info("srcBusIds:" + srcBusId);
        DynamicObject srcBus = BusinessDataServiceHelper.loadSingle("ar_busbill", "id,entry.invoicecode,entry.invoiceno", new QFilter[]{new QFilter("id", "=", srcBusId)});

        for (DynamicObject invoice : invoices) {
            List<Map<String, String>> sourceAndTarget = new ArrayList<>();
            DynamicObjectCollection entrys = invoice.getDynamicObjectCollection("entry");
            Iterator<DynamicObject> entryIterator = entrys.iterator();

            while (entryIterator.hasNext()) {
                DynamicObject entry = entryIterator.next();
                long entryId = (Long) entry.get("id");
                // One tracker query is made per invoice entry, and each query passes only that
                // entry's id.
                List<BFRow> loadSourceRowIds = BFTrackerServiceHelper.loadSourceRowIds("ar_invoice", "entry", new Long[]{entryId});
                Map<String, String> entryMap = this.findSourceBillEntryId(loadSourceRowIds, entryId, srcBusId);
                if (!ObjectUtils.isEmpty(entryMap)) {
                    sourceAndTarget.add(entryMap);
                }
            }

            logger.info("srcBusIds:" + srcBusId + ",sourceAndTarget:" + sourceAndTarget);
            StringBuilder entryIdsStr = new StringBuilder();
            Iterator<Map<String, String>> mapIterator = sourceAndTarget.iterator();

            while (mapIterator.hasNext()) {
                Map<String, String> entryIdMap = mapIterator.next();
                // Duplicates are skipped by substring containment on the growing string. Example:
                // two invoice entries both tracing to entry 31 yield "31,".
                if (!entryIdsStr.toString().contains(entryIdMap.get("sourceId"))) {
                    entryIdsStr.append(entryIdMap.get("sourceId"));
                    entryIdsStr.append(',');
                }
            }

            logger.info(MessageFormat.format("srcBusIds:{0},entryIds:{1}", String.valueOf(srcBusId), entryIdsStr.toString()));
            String invoicecode = "";
            String invoiceno = "";
            DynamicObjectCollection busEntrys = srcBus.getDynamicObjectCollection("entry");
            Iterator<DynamicObject> busEntryIterator = busEntrys.iterator();

            while (busEntryIterator.hasNext()) {
                DynamicObject entry = busEntryIterator.next();
                // A business entry is matched when its id appears as a substring of the collected
                // id string.
                if (entryIdsStr.toString().contains(entry.get("id").toString())) {
                    // An empty existing list takes the new code alone, with no leading comma.
                    // Example: existing "A1" plus new "B2" becomes "A1,B2".
                    if (StringUtils.isEmpty(entry.getString("invoicecode"))) {
                        invoicecode = entry.getString("invoicecode") + invoice.getString("invoicecode");
                    } else {
                        invoicecode = entry.getString("invoicecode") + "," + invoice.getString("invoicecode");
                    }

                    entry.set("invoicecode", invoicecode);
                    if (StringUtils.isEmpty(entry.getString("invoiceno"))) {
                        invoiceno = entry.getString("invoiceno") + invoice.getString("invoiceno");
                    } else {
                        invoiceno = entry.getString("invoiceno") + "," + invoice.getString("invoiceno");
                    }

                    entry.set("invoiceno", invoiceno);
                }
            }

            // These variables hold only the last values written in this pass and are used only for
            // logging.
            logger.info("invoicecode:" + invoicecode);
            logger.info("invoiceno:" + invoiceno);
        }

        // The business bill is saved once, after the values of all invoices have been appended.
        SaveServiceHelper.save(new DynamicObject[]{srcBus});
        logger.info("writeBackBusBill end");
    }

    /**
     * Acts only when a red invoice exists whose sourcebillid is this invoice's id and whose status
     * is not "3". A status already "7" or "8" is left unchanged. Otherwise the status becomes "8",
     * or "7" when any entry still has a positive unverified write-off amount. Example: entry
     * amounts 0 and 50 give "7". No lock or transaction is taken here.
     */
    public void writeoffCallBack(Map<String, Object> writeoffCallBackParam) {
        logger.info("writeoffCallBack ： Can you see me？ ");
        String billNo = (String) writeoffCallBackParam.get("billNo");
        QFilter[] filters = new QFilter[]{new QFilter("billno", "=", billNo)};
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("ar_invoice", "id,invoicestatus,entry.e_unverifiedwriteoffamt", filters);
        if (invoice == null) {
            throw new KDBizException("Invoice was not been found. billNo=" + billNo);
        } else {
            QFilter[] redInvoiceFilters = new QFilter[]{new QFilter("sourcebillid", "=", invoice.getPkValue().toString()), new QFilter("redinvoice", "=", true), new QFilter("invoicestatus", "!=", "3")};
            boolean existsRedInvoice = QueryServiceHelper.exists("ar_invoice", redInvoiceFilters);
            if (existsRedInvoice) {
                Object invoicestatus = invoice.get("invoicestatus");
                if (!"8".equals(invoicestatus) && !"7".equals(invoicestatus)) {
                    invoice.set("invoicestatus", "8");
                    DynamicObjectCollection entries = invoice.getDynamicObjectCollection("entry");
                    Iterator<DynamicObject> entryIterator = entries.iterator();

                    while (entryIterator.hasNext()) {
                        DynamicObject entry = entryIterator.next();
                        if (BigDecimal.ZERO.compareTo(entry.getBigDecimal("e_unverifiedwriteoffamt")) < 0) {
                            invoice.set("invoicestatus", "7");
                            break;
                        }
                    }

                    SaveServiceHelper.save(new DynamicObject[]{invoice});
                }
            }
        }
    }

    /**
     * Only a callback status of "2" is handled. Any other status returns silently. The invoice is
     * found by its code and number and passed to invalidCallBack, which reloads it by primary key.
     */
    public void abandonCallBack(Map<String, Object> abandonCallBackParam) {
        logger.info("abandonCallBack ： Can you see me？ ");
        Object invoiceStatus = abandonCallBackParam.get("invoiceStatus");
        if ("2".equals(invoiceStatus)) {
            String invoiceCode = (String) abandonCallBackParam.get("invoiceCode");
            String invoiceNo = (String) abandonCallBackParam.get("invoiceNo");
            QFilter filter = (new QFilter("invoicecode", "=", invoiceCode)).and(new QFilter("invoiceno", "=", invoiceNo));
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("ar_invoice", "billno,invoicestatus,invoicecode,invoiceno", filter.toArray());
            if (invoice == null) {
                throw new KDBizException("Invoice was not been found. invoiceNo=" + invoiceNo);
            } else {
                this.invalidCallBack(invoice);
            }
        }
    }

    /**
     * Reverses writeBackBusBill for one invoice. The invoice number is removed from each matched
     * business entry's number list, and the code at the same position is removed from its code
     * list. Unlike writeBackBusBill, the source rows for all entries are loaded in one tracker
     * call.
     */
    public void clearSrcBusBill(DynamicObject invoice) {
        Map<String, HashSet<Long>> linkBills = BFTrackerServiceHelper.findSourceBills("ar_invoice", new Long[]{invoice.getLong("id")});
        HashSet<Long> srcBusIds = linkBills.get("ar_busbill");
        if (ObjectUtils.isEmpty(srcBusIds)) {
            return;
        }

        Long srcBusId = srcBusIds.iterator().next();
        logger.info("srcBusIds:" + srcBusId);
        DynamicObject srcBus = BusinessDataServiceHelper.loadSingle("ar_busbill", "id,entry.invoicecode,entry.invoiceno", new QFilter[]{new QFilter("id", "=", srcBusId)});
        List<Map<String, String>> sourceAndTarget = new ArrayList<>();
        DynamicObjectCollection entrys = invoice.getDynamicObjectCollection("entry");
        List<Long> entryIdArray = new ArrayList<>();
        Iterator iterator = entrys.iterator();

        while (iterator.hasNext()) {
            DynamicObject entry = (DynamicObject) iterator.next();
            long entryId = (Long) entry.get("id");
            entryIdArray.add(entryId);
        }

        List<BFRow> loadSourceRowIds = BFTrackerServiceHelper.loadSourceRowIds("ar_invoice", "entry", entryIdArray.toArray(new Long[entryIdArray.size()]));
        iterator = entryIdArray.iterator();

        while (iterator.hasNext()) {
            long entryId = (Long) iterator.next();
            Map<String, String> entryMap = this.findSourceBillEntryId(loadSourceRowIds, entryId, srcBusId);
            if (!ObjectUtils.isEmpty(entryMap)) {
                sourceAndTarget.add(entryMap);
            }
        }

        // Builds the same comma-joined, substring-deduplicated id string as writeBackBusBill, so
        // the same business entries are matched.
        StringBuilder entryIdsStr = new StringBuilder();
        Iterator<Map<String, String>> mapIterator = sourceAndTarget.iterator();

        while (mapIterator.hasNext()) {
            Map<String, String> entryIdMap = mapIterator.next();
            if (!entryIdsStr.toString().contains(entryIdMap.get("sourceId"))) {
                entryIdsStr.append(entryIdMap.get("sourceId"));
                entryIdsStr.append(',');
            }
        }

        String invoicecode = invoice.getString("invoicecode");
        String invoiceno = invoice.getString("invoiceno");
        DynamicObjectCollection busEntrys = srcBus.getDynamicObjectCollection("entry");
        Iterator<DynamicObject> busEntryIterator = busEntrys.iterator();

        // The nested endless loops run only once: the inner loop walks every business entry, with
        // continue moving to the next entry, and then the bill is saved and the method returns.
        while (true) {
            while (true) {
                DynamicObject entry;
                while (busEntryIterator.hasNext()) {
                    entry = busEntryIterator.next();
                    // -1 means this invoice's number was not found in the entry's list; it stays
                    // -1 when the list is empty.
                    int invoicenoNum = -1;
                    if (entryIdsStr.toString().contains(entry.get("id").toString())) {
                        String invoicenos = entry.getString("invoiceno");
                        if (!StringUtils.isEmpty(invoicenos)) {
                            String entryInvoiceNo = entry.getString("invoiceno");
                            String[] entryInvoiceNos = entryInvoiceNo.split(this.splitStr);
                            // A list holding only this number is cleared outright, and its code is
                            // removed at position 0.
                            if (entryInvoiceNos.length == 1 && invoiceno.equals(entryInvoiceNos[0])) {
                                entry.set("invoiceno", null);
                                invoicenoNum = 0;
                            } else {
                                StringBuilder entryInvoiceNoBuf = new StringBuilder();

                                // remember the position of the removed number to drop the matching code
                                for (int i = 0; i < entryInvoiceNos.length; ++i) {
                                    // Example: "N1,N2,N3" with N2 removed sets invoicenoNum to 1
                                    // and leaves "N1,N3". When every element matches, the buffer
                                    // stays empty and the field keeps its old value.
                                    if (invoiceno.equals(entryInvoiceNos[i])) {
                                        invoicenoNum = i;
                                    } else {
                                        entryInvoiceNoBuf.append(entryInvoiceNos[i]).append(this.splitStr);
                                    }
                                }

                                if (entryInvoiceNoBuf.length() > 0) {
                                    entry.set("invoiceno", entryInvoiceNoBuf.substring(0, entryInvoiceNoBuf.length() - this.splitStr.length()));
                                }
                            }
                        }

                        String invcodes = entry.getString("invoicecode");
                        // Codes are left as they are when this invoice's number is not in the list.
                        if (!StringUtils.isEmpty(invcodes) && invoicenoNum >= 0) {
                            String[] entryInvoiceCodes = invcodes.split(this.splitStr);
                            // A single code equal to this invoice's code is cleared at the null
                            // set below. Any other list drops the element at invoicenoNum.
                            // Example: "C1,C2,C3" at position 1 becomes "C1,C3". A single
                            // non-matching code gives an empty array, so the field is left as it
                            // was.
                            if (entryInvoiceCodes.length != 1 || !invoicecode.equals(entryInvoiceCodes[0])) {
                                StringBuilder entryInvoiceCodeBuf = new StringBuilder();
                                String[] entryInvoiceCodeList = this.delete(invoicenoNum, entryInvoiceCodes);
                                if (entryInvoiceCodeList.length > 0) {
                                    for (int i = 0; i < entryInvoiceCodeList.length; ++i) {
                                        entryInvoiceCodeBuf.append(entryInvoiceCodeList[i]).append(this.splitStr);
                                    }

                                    entry.set("invoicecode", entryInvoiceCodeBuf.substring(0, entryInvoiceCodeBuf.length() - this.splitStr.length()));
                                }
                                continue;
                            }

                            entry.set("invoicecode", null);
                        }
                    }
                }

                // Every edited business entry is written in this single save.
                SaveServiceHelper.save(new DynamicObject[]{srcBus});
                return;
            }
        }
    }

    /**
     * Like issueCallBack, it locks the invoice id and then runs in a transaction. It reloads the
     * invoice by primary key, so the caller's object only needs a key. A status of "1" is moved to
     * "3" through "nocontrolsave", and the business bill is then cleared.
     */
    public void invalidCallBack(DynamicObject invoice) {
        Set<Long> keySet = new HashSet<>(1);
        keySet.add(invoice.getLong("id"));
        String lockKey = "ar_invoice";
        String opKey = "invalidcallback";
        String failReason = "In progress, try again later......";
        MutexLockHelper.requireMutex(lockKey, keySet, opKey, failReason);
        TXHandle txHandle = TX.required();
        Throwable primaryError = null;

        try {
            try {
                invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "ar_invoice");
                Object status = invoice.get("invoicestatus");
                logger.info("invalidCallBack: Status " + status);
                OperationResult saveResult;
                if ("1".equals(status)) {
                    invoice.set("invoicestatus", "3");
                    saveResult = OperationServiceHelper.executeOperate("nocontrolsave", "ar_invoice", new DynamicObject[]{invoice}, null);
                    if (!saveResult.isSuccess()) {
                        logger.info("------operationResult.Message------" + saveResult.getMessage());
                        OperationHelper.assertResult(saveResult);
                    } else {
                        // The business bill is cleared only after the status save succeeds. A
                        // failed save throws through assertResult, which marks the transaction for
                        // rollback.
                        this.clearSrcBusBill(invoice);
                    }
                }

                // This runs for any status, not only "1". Invoices sharing srcbillno are treated
                // as the parts of a source invoice that carries that bill number.
                String srcbillno = invoice.getString("srcbillno");
                if (!StringUtils.isEmpty(srcbillno)) {
                    String propStr = "id,org,invoicestatus,reopen,srcbillno,billno,recamount";
                    QFilter filter = new QFilter("srcbillno", "=", srcbillno);
                    DynamicObject[] invoiceArr = BusinessDataServiceHelper.load("ar_invoice", propStr, filter.toArray());
                    HashSet<DynamicObject> saveSet = new HashSet<>(invoiceArr.length);
                    BigDecimal addAmt = BigDecimal.ZERO;
                    for (DynamicObject inv : invoiceArr) {
                        // Sums the receivable amounts of invalidated parts, excluding the source
                        // bill itself, and flags each of them for reopening.
                        if (!srcbillno.equals(inv.getString("billno")) && "3".equals(inv.get("invoicestatus"))) {
                            addAmt = addAmt.add(inv.getBigDecimal("recamount"));
                            inv.set("reopen", 1);
                            saveSet.add(inv);
                        }
                    }

                    // invalidate the source invoice once all split invoices are invalidated
                    QFilter momFilter = new QFilter("billno", "=", srcbillno);
                    DynamicObject momBill = BusinessDataServiceHelper.loadSingle("ar_invoice", propStr, momFilter.toArray());
                    // Example: source 100 with parts of 60 and 40 both in status "3" sums to 100,
                    // so the source is invalidated too. With only the 60 part invalidated, nothing
                    // is saved, and the reopen flags set above are dropped. compareTo treats
                    // 100.00 and 100 as equal.
                    if (momBill != null && addAmt.compareTo(momBill.getBigDecimal("recamount")) == 0) {
                        momBill.set("invoicestatus", "3");
                        saveSet.add(momBill);
                        SaveServiceHelper.save(saveSet.toArray(new DynamicObject[0]));
                        // The operation is given the primary key rather than the object, so it
                        // reloads the source bill after the plain save just above.
                        saveResult = OperationServiceHelper.executeOperate("nocontrolsave", "ar_invoice", new Object[]{momBill.get("id")}, null);
                        if (!saveResult.isSuccess()) {
                            logger.info("------operationResult.Message------" + saveResult.getMessage());
                            OperationHelper.assertResult(saveResult);
                        }
                    }
                }
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            } finally {
                MutexLockHelper.batchRelease(lockKey, keySet, opKey);
            }

        } catch (Throwable t) {
            primaryError = t;
            throw t;
        } finally {
            if (txHandle != null) {
                if (primaryError != null) {
                    try {
                        txHandle.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    txHandle.close();
                }
            }

        }
    }

    /**
     * Restores status "1" only for an offline invoice with billstatus "C" that is currently "3".
     * The invoice's code and number are then appended back to its business bill. No lock or
     * transaction is taken here.
     */
    public void unInvalidCallBack(DynamicObject invoice) {
        invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "ar_invoice");
        Object status = invoice.get("invoicestatus");
        logger.info("invalidCallBack: Status " + status);
        if ("3".equals(invoice.get("invoicestatus")) && "C".equals(invoice.get("billstatus")) && invoice.getBoolean("isoffline")) {
            invoice.set("invoicestatus", "1");
            OperationResult saveResult = OperationServiceHelper.executeOperate("nocontrolsave", "ar_invoice", new DynamicObject[]{invoice}, null);
            if (!saveResult.isSuccess()) {
                logger.info("------operationResult.Message------" + saveResult.getMessage());
                OperationHelper.assertResult(saveResult);
            } else {
                this.writeBackBusBill(new DynamicObject[]{invoice});
            }
        }

    }

    /**
     * Returns a copy without the element at index. Elements after index are shifted left inside
     * the passed array, which is changed in place. Example: ["C1","C2","C3"] with index 1 leaves
     * the input as ["C1","C3","C3"] and returns ["C1","C3"]. An empty array gives length -1 and
     * throws NegativeArraySizeException.
     */
    public String[] delete(int index, String[] entryInvoiceCodes) {
        String[] arrNew = new String[entryInvoiceCodes.length - 1];

        for (int i = index; i < entryInvoiceCodes.length - 1; ++i) {
            entryInvoiceCodes[i] = entryInvoiceCodes[i + 1];
        }

        System.arraycopy(entryInvoiceCodes, 0, arrNew, 0, arrNew.length);
        return arrNew;
    }
}
