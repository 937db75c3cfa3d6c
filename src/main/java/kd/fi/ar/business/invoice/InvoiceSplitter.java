/*
 * Splits one receivable invoice record ("ar_invoice") into several after invoicing returns a list
 * of results, one result per issued invoice. The list constructor loads the invoice named by the
 * first result's billNo, checks that the results cover its receivable amount, and builds per-entry
 * maps from its entries. split then picks a path: push fresh invoices from the source bill, clone
 * the original, or match entries by item name and code when item IDs cannot be used. Each path
 * writes the numbers and amounts from each result into one record and saves the records. The list
 * constructor must run before split, since split reads only the state it leaves.
 */
package kd.fi.ar.business.invoice;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.business.piaozone.Invoice;
import kd.fi.arapcommon.business.piaozone.InvoiceItem;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BillRelationBuilder;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.tx.AsyncTx;
import kd.fi.arapcommon.tx.AsyncTxAlarmer;
import kd.fi.arapcommon.util.EntityMetadataUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 *
 * 功用：发票出票成功回写进行拆票的处理
 *
 */

public class InvoiceSplitter {
    private static Log logger = LogFactory.getLog(InvoiceSplitter.class);
    /**
     * The invoice found in init, loaded with its entries; the push and clone paths rewrite it with
     * the first result, and the merge path keeps it as the parent record marked "9".
     */
    private DynamicObject invoice;

    /**
     * Localized message sent by handlePartErr when the results do not add up to the invoice's
     * receivable amount.
     */
    public static final String partErrMsg(){
        return ResManager.loadKDString("拆票过程中部分开票失败，请前往发票云管理界面处理。", "InvoiceSplitter_0", "fi-ar-business",
                new Object[0]);
    }

    /**
     * Holds each entry's tax class, item name, spec, unit and remark, keyed like associatedAmtMap,
     * so fillInfo can copy them onto invoices freshly pushed from the source bill.
     */
    private HashMap<String, SplitMappingVO> mappingMap = new HashMap<String, SplitMappingVO>();
    /**
     * Set when the original invoice has a nonzero associated amount; appointSourceBill then links
     * the new invoices to the same financial bills.
     */
    private boolean isApointed = false;
    /**
     * Associated amount still left to hand out per entry key; modifyInvoice draws it down across
     * successive invoices so the split invoices share the original amount instead of each
     * repeating it.
     */
    private HashMap<String, BigDecimal> associatedAmtMap = new HashMap<String, BigDecimal>();
    /**
     * False when the invoice has no source bill type; it then chooses entry ids over source entry
     * ids as keys and routes split to cloning instead of pushing.
     */
    private boolean isPushed = true;
    private List<Map<String, Object>> params;
    /**
     * Cleared when the invoice has more than one source bill, or when any result is flagged "2" or
     * "3" or its first item has no item ID; split then takes the merge path.
     */
    private boolean hasItemID = true;
    /**
     * Cleared when the results fall short of the receivable amount; split then does nothing and
     * returns null.
     */
    private boolean isContinue = true;

    public InvoiceSplitter(){
    }

    /**
     * The list must be non-empty; init runs at once and may save the invoice and send an alarm if
     * the totals fall short.
     */
    public InvoiceSplitter(List<Map<String, Object>> params){
        this.params = params;
        init();
    }

    private void init(){
        // Only the first result's billNo is used to find the invoice; all results are taken to
        // belong to it.
        Map<String, Object> firstParam = this.params.get(0);

        String billNo = (String) firstParam.get("billNo");

        QFilter[] filters = {
                new QFilter("billno", "=", billNo)
        };

        // Loads just the id by bill number, so the next load can fetch the whole record with its
        // entries by primary key.
        this.invoice = BusinessDataServiceHelper.loadSingle("ar_invoice", "id", filters);
        if(this.invoice == null){
            throw new KDBizException("none invoice was found");
        }

        this.invoice = BusinessDataServiceHelper.loadSingle(this.invoice.getPkValue(), "ar_invoice");

        String srcBillType = this.invoice.getString("sourcebilltype");
        logger.info(this.invoice.getString("billno") + " srcBillType: " + srcBillType);

        if(StringUtils.isEmpty(srcBillType)){
            this.isPushed = false;
            logger.info(this.invoice.getString("billno") + " isPushed: " + this.isPushed);
        }else {
            // More than one source bill disables item-ID matching, so such invoices always take
            // the merge path.
            Set<Long> findSouBillIds = BOTPHelper.findSouBillIds("ar_invoice", (Long) this.invoice.getPkValue(), srcBillType);
            if(findSouBillIds.size() > 1) this.hasItemID = false;
        }

        BigDecimal totalAmt = BigDecimal.ZERO;
        for(Map<String, Object> param : params){
            // Each result map is converted to an Invoice through a JSON round trip to read totals
            // and items as typed values.
            Invoice invoiceVO = JSON.parseObject(JSON.toJSONString(param), Invoice.class);
            totalAmt = totalAmt.add(invoiceVO.getTotalAmount());

            InvoiceItem invoiceItem = invoiceVO.getItems().get(0);
            // Only the first item of each result is checked for an item ID; a flag other than "2"
            // or "3" with that ID keeps hasItemID as it was.
            if(!"2".equals(invoiceVO.getSplitOrMergeFlag()) && !"3".equals(invoiceVO.getSplitOrMergeFlag()) &&
                    !StringUtils.isEmpty(invoiceItem.getItemID())) continue;

            this.hasItemID = false;
        }

        // Example: results totalling 800 against a receivable amount of 1000 fail the check, so
        // the invoice is reset and split will return null; a total of 1000 or more passes.
        if(totalAmt.compareTo(this.invoice.getBigDecimal("recamount")) < 0){
            handlePartErr(this.invoice);
            this.isContinue = false;
            return;
        }

        DynamicObjectCollection invoiceColl = this.invoice.getDynamicObjectCollection("entry");
        for(DynamicObject item : invoiceColl){
            // Key is the source entry id for a pushed invoice and the entry's own id otherwise,
            // matching the keys that modifyInvoice and fillInfo look up.
            String key = item.getString(this.isPushed ? "e_sourcebillentryid" : "id");
            SplitMappingVO mappingVO = new SplitMappingVO();
            mappingVO.setTaxClass(item.getDynamicObject("e_taxclass"));
            mappingVO.setItemName(item.getString("e_itemname"));
            mappingVO.setSpectype(item.getString("e_invspectype"));
            mappingVO.setItemUnit(item.getString("e_invoiceunit"));
            mappingVO.setRemark(item.getString("e_remark"));
            this.mappingMap.put(key, mappingVO);

            this.associatedAmtMap.put(item.getString(this.isPushed ? "e_sourcebillentryid" : "id"), item.getBigDecimal("e_associatedamt"));
        }

        // Any nonzero header associated amount, positive or negative, turns on the source bill
        // relinking in appointSourceBill.
        if(this.invoice.getBigDecimal("associatedamt").compareTo(BigDecimal.ZERO) != 0) this.isApointed = true;
    }

    /**
     * Resets the invoice to status "0", clears its issued code, number, serial number and PDF
     * link, saves it, then raises an "ar_invoice"/"split" alarm to the invoice's auditor; an
     * auditor must be set.
     */
    public void handlePartErr(DynamicObject invoice){
        invoice.set("invoicestatus","0");
        invoice.set("invoicecode", "");
        invoice.set("invoiceno", "");
        invoice.set("serialno", "");
        invoice.set("pdfurl", "");
        SaveServiceHelper.save(new DynamicObject[]{ invoice });

        AsyncTx asyncTx = new AsyncTx();
        asyncTx.setGroup("ar_invoice");
        asyncTx.setAction("split");
        asyncTx.setXid(invoice.getPkValue().toString());
        asyncTx.setErrorMessage(partErrMsg());
        AsyncTxAlarmer.sendMessage(asyncTx, (Long) invoice.getDynamicObject("auditor").getPkValue());
    }

    /**
     * Returns the saved records, or null when init stopped early or the invoice status is neither
     * "0" nor "2".
     */
    public List<DynamicObject> split(){
        List<DynamicObject> list = null;

        if(this.isContinue && ("0".equals(this.invoice.get("invoicestatus")) || "2".equals(this.invoice.get("invoicestatus")))) {

            // Item-ID paths match entries by id; without usable item IDs, entries are matched by
            // name, tax merge code and spec in split4Merge.
            if(this.hasItemID){
                if(this.isPushed){
                    logger.info("splitByBOTP...");
                    list = splitByBOTP();
                }else{
                    logger.info("splitByClone...");
                    list = splitByClone();
                }

                // Relinking to financial bills runs only after the item-ID paths; the merge path
                // links its clones to the original instead.
                appointSourceBill(list);
            }else {
                logger.info("split4Merge...");
                list = split4Merge();
            }

            return list;
        }else return null;
    }

    /**
     * Rewrites one entry from a single result item. Example: unit price 100 and tax rate 0.13 give
     * tax unit price 113; amount 200 and tax 26 give receivable 226, and local amounts are those
     * times the exchange rate. Associated and unverified amounts are set to the full receivable;
     * modifyInvoice may then lower the associated amount.
     */
    private void modifyEntity(DynamicObject entity, InvoiceItem invoiceItem, BigDecimal exchangeRate){
        entity.set("e_quantity", invoiceItem.getNum());
        // Runs right after the quantity is set so the base unit quantity is recomputed from the
        // new number.
        setBaseUnitQty(entity);
        entity.set("e_unitprice", invoiceItem.getUnitPrice());
        entity.set("e_actunitprice", invoiceItem.getUnitPrice());
        // With no unit price the tax-inclusive unit prices keep their old values.
        if(invoiceItem.getUnitPrice() != null){
            entity.set("e_taxunitprice", BigDecimal.ONE.add(invoiceItem.getTaxRate()).multiply(invoiceItem.getUnitPrice()));
            entity.set("e_acttaxunitprice", BigDecimal.ONE.add(invoiceItem.getTaxRate()).multiply(invoiceItem.getUnitPrice()));
        }

        entity.set("e_amount", invoiceItem.getDetailAmount());
        entity.set("e_localamt", invoiceItem.getDetailAmount().multiply(exchangeRate));

        entity.set("e_tax", invoiceItem.getTaxAmount());

        entity.set("e_recamount", invoiceItem.getDetailAmount().add(invoiceItem.getTaxAmount()));
        entity.set("e_reclocalamt", entity.getBigDecimal("e_recamount").multiply(exchangeRate));
        entity.set("e_associatedamt", entity.get("e_recamount"));
        entity.set("e_unverifiedwriteoffamt", entity.get("e_recamount"));
        entity.set("e_unverifiedwriteoffqty", invoiceItem.getNum());
    }

    /**
     * Makes a new clone for every result, the first included, and keeps the original as the
     * parent: it is marked status "9", saved with the clones and linked to each of them as source.
     */
    private List<DynamicObject> split4Merge(){
        Map<String, String> entryIDMap = new HashMap<>();
        DynamicObjectCollection entries = this.invoice.getDynamicObjectCollection("entry");
        for(DynamicObject entry : entries){
            // As in splitByClone, an invoice that was not pushed takes each entry id as its source
            // entry id, which modifyInvoice matches against the item IDs.
            if(!this.isPushed){
                // Gives entries of an invoice that was not pushed their own id as source id; this
                // changes the original itself, and the change is saved with it below.
                entry.set("e_sourcebillentryid", entry.get("id"));
            }
            // Maps source entry id to entry id; modifyInvoice uses it to turn an entry's source id
            // back into the original entry id carried by the items.
            entryIDMap.put(entry.getString("e_sourcebillentryid"), entry.getString("id"));
        }

        List<DynamicObject> saveList = new ArrayList<>(params.size());

        DynamicObject org = this.invoice.getDynamicObject("org");

        CloneUtils utils = new CloneUtils(true, true);

        for(int i = 0; i < params.size(); i++){
            Map<String, Object> param = params.get(i);
            Invoice invoiceVO = JSON.parseObject(JSON.toJSONString(param), Invoice.class);

            // Each clone starts as a copy of the original, entries included, before its result is
            // applied.
            DynamicObject clone = (DynamicObject) utils.clone(this.invoice);

            // Each clone draws its own bill number from the code rule for "ar_invoice" under the
            // invoice's organization.
            String billno = CodeRuleServiceHelper.getNumber("ar_invoice", clone, org.getPkValue().toString());
            clone.set("billno", billno);
            clone.set("srcbillno", this.invoice.get("billno"));
            // A result with neither invoice code nor number gives status "0" and bill status "A";
            // writeBackInvoice also skips it, so the clone keeps the original's issued fields.
            clone.set("invoicestatus", this.isErrData(param) ? "0" : "1");
            if(this.isErrData(param)){
                clone.set("billstatus", "A");
            }

            writeBackInvoice(clone, param);

            // Flag "1" with an item ID on the first item matches entries by ID; any other result
            // is matched by name and code in modifyInvoice4Merge.
            if("1".equals(invoiceVO.getSplitOrMergeFlag()) && StringUtils.isNotEmpty((invoiceVO.getItems().get(0)).getItemID())){
                modifyInvoice(clone, invoiceVO, entryIDMap);

                DynamicObjectCollection entities = clone.getDynamicObjectCollection("entry");
                for(DynamicObject entity : entities){
                    entity.set("e_associatedamt", entity.get("e_recamount"));
                }
                // On this path the associated amounts equal the full receivable amounts instead of
                // being drawn from associatedAmtMap.
                clone.set("associatedamt", clone.get("recamount"));
            }else {
                modifyInvoice4Merge(clone, invoiceVO);
            }

            saveList.add(clone);
        }

        // The original's business date follows the first result's invoice date when one is given.
        Date invoiceDate = parseDate(params.get(0).get("invoiceDate"));
        if(invoiceDate != null){
            this.invoice.set("bizdate", invoiceDate);
        }
        this.invoice.set("invoicestatus", "9");
        saveList.add(this.invoice);
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));

        // The clones are all elements but the last, since the original was appended after them.
        List<Long> invoicePks = new ArrayList<>(saveList.size() - 1);
        for(int i = 0; i < saveList.size() - 1; i++){
            Object pkValue = saveList.get(i).getPkValue();
            invoicePks.add(Long.valueOf(pkValue.toString()));
        }
        BillRelationBuilder billRelationBuilder = new BillRelationBuilder("ar_invoice", "ar_invoice");
        billRelationBuilder.saveRelation(Long.valueOf(this.invoice.getPkValue().toString()), invoicePks);

        return saveList;
    }

    /**
     * For each financial bill upstream or downstream of the original, records the same relation
     * for every new invoice. Nothing is done unless the original had an associated amount.
     */
    private void appointSourceBill(List<DynamicObject> list){
        if(this.isApointed){
            List<Long> invoicePks = new ArrayList<>();
            for(DynamicObject inv : list) {
                // The original is left out since it already has these relations; on the push and
                // clone paths it is in the list.
                if(!this.invoice.getPkValue().equals(inv.getPkValue()))
                    invoicePks.add(inv.getLong("id"));
            }

            // When the source bill type is itself a financial bill, the upstream search is skipped
            // and only downstream financial bills are linked.
            if(!"ar_finarbill".equals(this.invoice.get("sourcebilltype"))){
                Set<Long> souBillIds = BOTPHelper.findSouBillIds("ar_invoice", this.invoice.getLong("id"), "ar_finarbill");

                Iterator<Long> souIterator = souBillIds.iterator();
                while (souIterator.hasNext()) {
                    BillRelationBuilder billRelationBuilder = new BillRelationBuilder("ar_finarbill", "ar_invoice");
                    billRelationBuilder.saveRelation(souIterator.next(), invoicePks);
                }
            }

            Set<Long> tarBillIds = BOTPHelper.findTarBillIds("ar_invoice", this.invoice.getLong("id"), "ar_finarbill");
            Iterator<Long> tarIterator = tarBillIds.iterator();
            while(tarIterator.hasNext()){
                BillRelationBuilder billRelationBuilder = new BillRelationBuilder("ar_invoice", "ar_finarbill");
                billRelationBuilder.saveRelation(invoicePks, tarIterator.next());
            }
        }
    }

    /**
     * The first result stays on the original record and each further result becomes a clone. Entry
     * ids are copied into the source entry id so that modifyInvoice, with isPushed false, matches
     * item IDs against entry ids.
     */
    private List<DynamicObject> splitByClone(){
        DynamicObjectCollection entries = this.invoice.getDynamicObjectCollection("entry");
        for(DynamicObject entry : entries){
            entry.set("e_sourcebillentryid", entry.get("id"));
        }

        List<DynamicObject> saveList = new ArrayList<>(params.size());

        Map<String, Object> firstParam = this.params.get(0);

        DynamicObject org = this.invoice.getDynamicObject("org");

        CloneUtils utils = new CloneUtils(true, true);

        // Starts at the second result; the first is applied to the original after the loop.
        for(int i = 1; i < params.size(); i++){
            Map<String, Object> param = params.get(i);
            Invoice invoiceVO = JSON.parseObject(JSON.toJSONString(param), Invoice.class);

            DynamicObject clone = (DynamicObject) utils.clone(this.invoice);

            String billno = CodeRuleServiceHelper.getNumber("ar_invoice", clone, org.getPkValue().toString());
            clone.set("billno", billno);
            clone.set("srcbillno", firstParam.get("billNo"));
            clone.set("invoicestatus", this.isErrData(param) ? "0" : "1");
            if(this.isErrData(param)){
                clone.set("billstatus", "A");
            }

            writeBackInvoice(clone, param);
            // No entry id map is needed here because, for an invoice that was not pushed,
            // modifyInvoice uses the entry's source id as the key directly.
            modifyInvoice(clone, invoiceVO,null);
            saveList.add(clone);
        }

        Invoice invoiceVO = JSON.parseObject(JSON.toJSONString(firstParam), Invoice.class);

        writeBackInvoice(this.invoice, firstParam);
        modifyInvoice(this.invoice, invoiceVO,null);
        this.invoice.set("invoicestatus", this.isErrData(firstParam) ? "0" : "1");
        if(this.isErrData(firstParam)){
            this.invoice.set("billstatus", "A");
        }
        this.invoice.set("srcbillno", firstParam.get("billNo"));
        // The original goes in last, so every clone precedes it in the returned list.
        saveList.add(this.invoice);

        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));

        return saveList;
    }

    /**
     * The first result is written to the original, which is saved with "nocontrolsave" before
     * anything is pushed. Each further result gets a fresh invoice pushed from the same source
     * bill, filled from the original and rewritten from its result. Finally all records are
     * audited and saved together.
     */
    private List<DynamicObject> splitByBOTP(){
        DynamicObject auditor = this.invoice.getDynamicObject("auditor");

        Map<String, String> entryIDMap = new HashMap<>();
        DynamicObjectCollection entries = this.invoice.getDynamicObjectCollection("entry");
        for(DynamicObject entry : entries){
            // Pushed invoices share the original's source entry ids, so this map lets their
            // entries find the original entry id that the result items carry.
            entryIDMap.put(entry.getString("e_sourcebillentryid"), entry.getString("id"));
        }

        List<DynamicObject> saveList = new ArrayList<DynamicObject>(this.params.size() + 1);

        Map<String, Object> firstParam = this.params.get(0);
        this.invoice.set("srcbillno", firstParam.get("billNo"));
        writeBackInvoice(this.invoice, firstParam);
        modifyInvoice(this.invoice, JSON.parseObject(JSON.toJSONString(firstParam), Invoice.class), entryIDMap);
        OperationResult saveResult = OperationServiceHelper.executeOperate("nocontrolsave", "ar_invoice",
                new DynamicObject[] { this.invoice }, null);

        // A failed save is logged and turned into an exception by OperationHelper.assertResult,
        // stopping the split before any push.
        if (!saveResult.isSuccess()) {
            logger.info("------operationResult.Message------" + saveResult.getMessage());
            OperationHelper.assertResult(saveResult);
        }

        saveList.add(this.invoice);

        List<Long> srcBillIDs = new ArrayList<Long>();
        // Only the single source bill is pushed; an invoice with several source bills never
        // reaches this path because hasItemID is cleared in init.
        srcBillIDs.add(Long.valueOf(this.invoice.getLong("sourcebillid")) );

        for(int i = 1; i < this.params.size(); i++) {
            Map<String, Object> map = BOTPHelper.push4Result(this.invoice.getString("sourcebilltype"), "ar_invoice",
                    null, srcBillIDs);
            List<DynamicObject> trgBills = null;
            // A non-null convertResult marks a failed conversion; its report is logged and thrown,
            // which aborts the remaining pushes.
            Object target = map.get("convertResult");
            if (target != null) {
                ConvertOperationResult convertResult = (ConvertOperationResult) target;
                String convertReport = BOTPHelper.getConvertReport(convertResult);
                logger.error("------botp.ConvertReport------" + convertReport);
                ErrorCode ec = new ErrorCode("botp", convertReport);
                throw new KDBizException(ec, new Object[0]);
            }
            trgBills = (List<DynamicObject>) map.get("trgBills");

            Map<String, Object> param = this.params.get(i);
            Invoice invoiceVO = JSON.parseObject(JSON.toJSONString(param), Invoice.class);
            // Only the first target bill of each push is used.
            trgBills.get(0).set("srcbillno", firstParam.get("billNo"));
            fillInfo(trgBills.get(0));
            writeBackInvoice(trgBills.get(0), param);
            modifyInvoice(trgBills.get(0), invoiceVO, entryIDMap);

            saveList.add(trgBills.get(0));

        }

        // Index i of saveList lines up with result i because the original, carrying the first
        // result, was added first and the pushed bills follow in result order.
        for(int i = 0; i < saveList.size(); i++){
            DynamicObject inv = saveList.get(i);
            // Every record is marked audited by the original's auditor, then error results are set
            // back to bill status "A".
            inv.set("billstatus", "C");
            inv.set("auditor", auditor);
            inv.set("auditdate", new Date());
            inv.set("invoicestatus", this.isErrData(this.params.get(i)) ? "0" : "1");
            if(this.isErrData(this.params.get(i))){
                inv.set("billstatus", "A");
            }
        }

        OperationResult submitResult = OperationServiceHelper.executeOperate("nocontrolsave", "ar_invoice",
                saveList.toArray(new DynamicObject[0]), null);
        if (!submitResult.isSuccess()) {
            logger.info("------operationResult.Message------" + submitResult.getMessage());
            OperationHelper.assertResult(submitResult);
        }

        return saveList;
    }

    /**
     * Pushed bills carry only what conversion fills, so the buyer, seller and other header fields
     * and each entry's invoice display fields are copied from the original; entries whose source
     * entry id is not in mappingMap keep their values.
     */
    private void fillInfo(DynamicObject obj){
        obj.set("invoicetype", this.invoice.get("invoicetype"));
        obj.set("invoicetypef7", this.invoice.get("invoicetypef7"));
        obj.set("buyer", this.invoice.get("buyer"));
        obj.set("buyeracct", this.invoice.get("buyeracct"));
        obj.set("buyeraddr", this.invoice.get("buyeraddr"));
        obj.set("buyerbank", this.invoice.get("buyerbank"));
        obj.set("buyertel", this.invoice.get("buyertel"));
        obj.set("buyertin", this.invoice.get("buyertin"));
        obj.set("seller", this.invoice.get("seller"));
        obj.set("selleracct", this.invoice.get("selleracct"));
        obj.set("selleraddr", this.invoice.get("selleraddr"));
        obj.set("sellerbank", this.invoice.get("sellerbank"));
        obj.set("sellername", this.invoice.get("sellername"));
        obj.set("sellertel", this.invoice.get("sellertel"));
        obj.set("sellertin", this.invoice.get("sellertin"));
        obj.set("checker", this.invoice.get("checker"));
        obj.set("drawer", this.invoice.get("drawer"));
        obj.set("payer", this.invoice.get("payer"));
        obj.set("email", this.invoice.get("email"));
        obj.set("remark", this.invoice.get("remark"));

        DynamicObjectCollection objColl = obj.getDynamicObjectCollection("entry");
        for(DynamicObject item : objColl){
            SplitMappingVO mappingVO = this.mappingMap.get(item.getString("e_sourcebillentryid"));
            if(mappingVO != null){
                item.set("e_taxclass", mappingVO.getTaxClass());
                item.set("e_itemname", mappingVO.getItemName());
                item.set("e_invspectype", mappingVO.getSpectype());
                item.set("e_invoiceunit", mappingVO.getItemUnit());
                item.set("e_remark", mappingVO.getRemark());
            }
        }
    }

    /**
     * Error results write nothing, so the record keeps the issued fields it already had.
     */
    public void writeBackInvoice(DynamicObject invoice, Map<String, Object> param){
        if(this.isErrData(param)){
            return;
        }

        Object serialNo = param.get("serialNo");
        invoice.set("serialno", serialNo);
        Object invoiceCode = param.get("invoiceCode");
        invoice.set("invoicecode", invoiceCode);
        Object invoiceNo = param.get("invoiceNo");
        invoice.set("invoiceno", invoiceNo);
        Object pdfUrl = param.get("pdfUrl");
        invoice.set("pdfurl", pdfUrl);
        Object drawer = param.get("drawer");
        invoice.set("drawer", drawer);

        Date invoiceDate = parseDate(param.get("invoiceDate"));
        if(invoiceDate != null){
            invoice.set("bizdate", invoiceDate);
        }

        // The variance amount is written only when the record's metadata defines that property.
        boolean hasVarianceAmt = EntityMetadataUtils.isExistProperty(invoice, "varianceamount");
        if(hasVarianceAmt){
            invoice.set("varianceamount", param.get("mergeDifferTaxAmount"));
        }
    }

    /**
     * A result counts as an error only when both code and number are empty; either one alone
     * counts as issued.
     */
    public boolean isErrData(Map<String, Object> param){
        return ObjectUtils.isEmpty(param.get("invoiceCode")) && ObjectUtils.isEmpty(param.get("invoiceNo"));
    }

    /**
     * Accepts epoch milliseconds as a Long, a Date as is, or a "yyyy-MM-dd HH:mm:ss" string; null,
     * blank strings and other types give null, and an unparseable string throws a
     * RuntimeException.
     */
    public Date parseDate(Object rawDate) {
        if(rawDate == null) {
            return null;
        }

        if(rawDate instanceof Long) {
            return new Date((Long)rawDate);
        }else if(rawDate instanceof String) {
            if("".equals(((String) rawDate).trim())) {
                return null;
            }

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                return simpleDateFormat.parse((String)rawDate);
            }catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }else if(rawDate instanceof Date) {
            return (Date)rawDate;
        }else {
            return null;
        }
    }

    /**
     * Matches entries to result items by text key instead of ID. An item key is the goods name
     * after its last "*", then goods code, then spec model; an entry key is item name, tax class
     * merge code and spec type. Example: goods name "*cat*Widget" with code "101" and no spec
     * gives "Widget101". Entries with no matching key are removed.
     */
    private void modifyInvoice4Merge(DynamicObject invoiceDO, Invoice invoiceVO){
        /***********************************************************************************
         *
         * itemName + goodsCode + specModel
         *
         ***********************************************************************************/
        DynamicObjectCollection entities = invoiceDO.getDynamicObjectCollection("entry");
        List<InvoiceItem> items = invoiceVO.getItems();

        Map<String, List<InvoiceItem>> itemMap = new HashMap<>(8);
        for(InvoiceItem invoiceItem : items) {
            String[] goodsName = invoiceItem.getGoodsName().split("\\*");
            String specModel = invoiceItem.getSpecModel();
            String itemMapKey = "";
            // A spec model that is null or the literal text "null" is left out of the key.
            if(specModel == null || "null".equals(specModel)){
                itemMapKey = goodsName[goodsName.length - 1] + invoiceItem.getGoodsCode();
            }else{
                itemMapKey = goodsName[goodsName.length - 1] + invoiceItem.getGoodsCode() + invoiceItem.getSpecModel();
            }
            logger.info("modifyInvoice4Merge itemKeyVO: " + itemMapKey);
            List<InvoiceItem> targets = itemMap.get(itemMapKey);
            if(targets != null){
                targets.add(invoiceItem);
            }else {
                List<InvoiceItem> invoiceItems = new ArrayList<>();
                invoiceItems.add(invoiceItem);
                itemMap.put(itemMapKey, invoiceItems);
            }
        }

        BigDecimal exchangeRate = invoiceDO.getBigDecimal("exchangerate");

        Iterator<DynamicObject> iterator = entities.iterator();
        while(iterator.hasNext()) {
            DynamicObject entity = iterator.next();
            String specType = entity.getString("e_invspectype");
            Object key = "";
            // The spec type joins the key only when present, mirroring the item-side rule; the
            // entry needs a tax class for the merge code.
            if(StringUtils.isNotEmpty(specType)){
                key = entity.getString("e_itemname") + entity.getDynamicObject("e_taxclass").getString("mergecode") + entity.getString("e_invspectype");
            }else{
                key = entity.getString("e_itemname") + entity.getDynamicObject("e_taxclass").getString("mergecode");
            }
            
            logger.info("modifyInvoice4Merge itemKeyDO: " + key);
            List<InvoiceItem> invoiceItems = itemMap.get(key);
            if(invoiceItems == null || invoiceItems.size() == 0){
                iterator.remove();
                continue;
            }

            // Each key is used once, so a second entry with the same key finds nothing and is
            // removed.
            itemMap.remove(key);

            InvoiceItem invoiceItem = invoiceItems.get(0);

            // Two items under one key are read as a goods line and a discount line. Example:
            // amounts 100 and -10 give 90, taxes 13 and -1.3 give 11.7, receivable 101.7; with
            // discount type "1" on the second item the discount is abs(-11.3) = 11.3, otherwise
            // the first item's total. Any third item is ignored.
            if(invoiceItems.size() > 1){
                InvoiceItem disItem = invoiceItems.get(1);
                entity.set("e_quantity", invoiceItem.getNum());
                setBaseUnitQty(entity);
                entity.set("e_unitprice", invoiceItem.getUnitPrice());

                BigDecimal amount = invoiceItem.getDetailAmount().add(disItem.getDetailAmount());
                entity.set("e_amount", amount);
                entity.set("e_localamt", amount.multiply(exchangeRate));

                BigDecimal tax = invoiceItem.getTaxAmount().add(disItem.getTaxAmount());
                entity.set("e_tax", tax);

                BigDecimal discountAmt = "1".equals(disItem.getDiscountType())
                        ? disItem.getDetailAmount().add(disItem.getTaxAmount()).abs()
                        :invoiceItem.getDetailAmount().add(invoiceItem.getTaxAmount()).abs();

                entity.set("e_discountamount", discountAmt);
                entity.set("e_discountlocalamt", discountAmt.multiply(exchangeRate));

                BigDecimal recAmt = amount.add(tax);
                entity.set("e_recamount", recAmt);
                entity.set("e_reclocalamt", recAmt.multiply(exchangeRate));
                entity.set("e_associatedamt", entity.get("e_recamount"));
                entity.set("e_unverifiedwriteoffamt", recAmt);
                entity.set("e_unverifiedwriteoffqty", invoiceItem.getNum());
            }else{
                modifyEntity(entity, invoiceItem, exchangeRate);
            }
        }

        // Header totals come from the result. Example: total 113 and tax 13 give amount 100,
        // converted to local at the exchange rate.
        invoiceDO.set("tax", invoiceVO.getTotalTaxAmount());
        invoiceDO.set("amount", invoiceVO.getTotalAmount().subtract(invoiceVO.getTotalTaxAmount()));
        invoiceDO.set("recamount", invoiceVO.getTotalAmount());
        invoiceDO.set("reclocalamt", invoiceVO.getTotalAmount().multiply(exchangeRate));
        invoiceDO.set("localamt", invoiceDO.getBigDecimal("amount").multiply(exchangeRate));
        invoiceDO.set("associatedamt", invoiceDO.get("recamount"));
        // The merged flag is cleared after the entries are rebuilt.
        invoiceDO.set("splitormergeflag", Boolean.FALSE);
    }

    /**
     * Groups the result items by item ID and rewrites each entry from the group its key finds;
     * entries without a group are removed. Associated amounts are drawn from associatedAmtMap.
     * Example: 300 left and receivable 226 assign 226 and leave 74; the next invoice's entry then
     * gets 74 and leaves 0.
     */
    private void modifyInvoice(DynamicObject invoiceDO, Invoice invoiceVO, Map<String, String> entryIDMap){
        DynamicObjectCollection entities = invoiceDO.getDynamicObjectCollection("entry");
        List<InvoiceItem> items = invoiceVO.getItems();

        Map<String, List<InvoiceItem>> itemMap = new HashMap<>();
        for(InvoiceItem invoiceItem : items){
            String itemID = invoiceItem.getItemID();

            List<InvoiceItem> targets = itemMap.get(itemID);
            if(targets != null){
                targets.add(invoiceItem);
            }else{
                List<InvoiceItem> invoiceItems = new ArrayList<>();
                invoiceItems.add(invoiceItem);
                itemMap.put(itemID, invoiceItems);
            }
        }
        BigDecimal associatedAmt = BigDecimal.ZERO;

        BigDecimal exchangeRate = invoiceDO.getBigDecimal("exchangerate");

        Iterator<DynamicObject> iterator = entities.iterator();
        while(iterator.hasNext()){
            DynamicObject entity = iterator.next();
            String idStr = entity.getString("e_sourcebillentryid");
            // For a pushed invoice the source entry id is mapped back to the original entry id
            // that the items carry; otherwise the source id already equals the entry id.
            String key = this.isPushed ? entryIDMap.get(idStr) : idStr;
            List<InvoiceItem> invoiceItems = itemMap.get(key);
            if(invoiceItems == null || invoiceItems.size() == 0){
                iterator.remove();
                continue;
            }

            InvoiceItem invoiceItem = invoiceItems.get(0);

            // As in modifyInvoice4Merge, a second item under the same ID is folded in as a
            // discount line and further items are ignored.
            if(invoiceItems.size() > 1){
                InvoiceItem disItem = invoiceItems.get(1);
                entity.set("e_quantity", invoiceItem.getNum());
                setBaseUnitQty(entity);
                entity.set("e_unitprice", invoiceItem.getUnitPrice());

                BigDecimal amount = invoiceItem.getDetailAmount().add(disItem.getDetailAmount());
                entity.set("e_amount", amount);
                entity.set("e_localamt", amount.multiply(exchangeRate));

                BigDecimal tax = invoiceItem.getTaxAmount().add(disItem.getTaxAmount());
                entity.set("e_tax", tax);

                BigDecimal discountAmt = "1".equals(disItem.getDiscountType())
                        ? disItem.getDetailAmount().add(disItem.getTaxAmount()).abs()
                        :invoiceItem.getDetailAmount().add(invoiceItem.getTaxAmount()).abs();

                entity.set("e_discountamount", discountAmt);
                entity.set("e_discountlocalamt", discountAmt.multiply(exchangeRate));

                BigDecimal recAmt = amount.add(tax);
                entity.set("e_recamount", recAmt);
                entity.set("e_reclocalamt", recAmt.multiply(exchangeRate));

                // The map is keyed by source entry id, the same key init stored; an entry without
                // a map value keeps the associated amount it already has and adds nothing to the
                // header sum.
                if(this.associatedAmtMap.get(idStr) != null){
                    if(this.associatedAmtMap.get(idStr).compareTo(recAmt) >= 0){
                        entity.set("e_associatedamt", entity.get("e_recamount"));
                        this.associatedAmtMap.put(idStr, this.associatedAmtMap.get(idStr).subtract(recAmt));
                    }else {
                        entity.set("e_associatedamt", this.associatedAmtMap.get(idStr));
                        this.associatedAmtMap.put(idStr, BigDecimal.ZERO);
                    }

                    associatedAmt = associatedAmt.add(entity.getBigDecimal("e_associatedamt"));
                }

                entity.set("e_unverifiedwriteoffamt", recAmt);
                entity.set("e_unverifiedwriteoffqty", invoiceItem.getNum());
            }else {
                modifyEntity(entity, invoiceItem, exchangeRate);

                // Same drawdown as above, compared against the receivable amount that modifyEntity
                // just set.
                if(this.associatedAmtMap.get(idStr) != null){
                    if(this.associatedAmtMap.get(idStr).compareTo(entity.getBigDecimal("e_recamount")) >= 0){
                        entity.set("e_associatedamt", entity.get("e_recamount"));
                        this.associatedAmtMap.put(idStr, this.associatedAmtMap.get(idStr).subtract(entity.getBigDecimal("e_recamount")));
                    }else {
                        entity.set("e_associatedamt", this.associatedAmtMap.get(idStr));
                        this.associatedAmtMap.put(idStr, BigDecimal.ZERO);
                    }

                    associatedAmt = associatedAmt.add(entity.getBigDecimal("e_associatedamt"));
                }
            }
        }

        invoiceDO.set("tax", invoiceVO.getTotalTaxAmount());
        invoiceDO.set("amount", invoiceVO.getTotalAmount().subtract(invoiceVO.getTotalTaxAmount()));
        invoiceDO.set("recamount", invoiceVO.getTotalAmount());
        invoiceDO.set("reclocalamt", invoiceVO.getTotalAmount().multiply(exchangeRate));
        invoiceDO.set("localamt", invoiceDO.getBigDecimal("amount").multiply(exchangeRate));
        // The header associated amount is the sum of what the entries drew, not the invoice total.
        invoiceDO.set("associatedamt", associatedAmt);
    }

    /**
     * <p>设置基本单位数量</p>
     *
     * @param entry 分录实体
     */
    private void setBaseUnitQty(DynamicObject entry) {
        // A null entry is ignored.
        if (entry == null) {
            return;
        }
        DynamicObject material = entry.getDynamicObject("e_material");
        BigDecimal covertRate = entry.getBigDecimal("e_unitcoefficient");
        DynamicObject measureUnit = entry.getDynamicObject("e_measureunit");

        DynamicObject baseUnit = null;
        // With a material, the base unit comes from the material, a missing measure unit falls
        // back to it, and a missing or zero rate is looked up from material and units, defaulting
        // to 1.
        if (!ObjectUtils.isEmpty(material)) {
            baseUnit = material.getDynamicObject("baseunit");
            if (measureUnit == null) {
                measureUnit = baseUnit;
            }
            if (covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0) {
                covertRate = UnitConvertHelper.getUnitRateConv(material.getLong("id"),
                        measureUnit.getLong("id"), baseUnit.getLong("id"));
                covertRate = covertRate == null ? BigDecimal.ONE : covertRate;
            }
        } else {
            if (covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0) {
                covertRate = BigDecimal.ONE;
            }
        }
        BigDecimal quantity = entry.getBigDecimal("e_quantity");
        // Nothing is written without a quantity or base unit, so entries with no material keep
        // their old base unit quantity.
        if (quantity == null || baseUnit == null) {
            return;
        }
        entry.set("e_baseunitqty", UnitConvertHelper.getBaseunitqty(quantity, covertRate, baseUnit));
    }
}
