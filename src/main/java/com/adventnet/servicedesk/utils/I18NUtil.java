/*
 * Keeps per-language translation property files, where a portal's custom overrides file is layered
 * over the base language file. Edits (modify, reset, replace) load the custom properties through
 * getProperties, change keys, and write the result back through every I18NResource with
 * writeCustomPropsToFiles. They then clear the ResourceBundle cache so later lookups reread the
 * files, and add a system log entry. The class also lists supported languages from a cached
 * LanguageDetails data object, builds custom locales with a "common" variant, and reads the RTL
 * setting and field display names.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.i18n.I18NResource;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class I18NUtil {

    private static Logger logger = Logger.getLogger(I18NUtil.class.getName());
    /**
     * Single shared instance, created on the first getInstance call and reused afterwards.
     */
    private static I18NUtil util = null;

    private I18NUtil() {
    }

    public static I18NUtil getInstance() {
        if (util == null) {
            util = new I18NUtil();
        }
        return util;
    }

    /**
     * @return 0 if portal is null, else returns the portal.
     */
    public static Long getNullSafePortalId() {
        // Returns 0 when no helpdesk is set for the current thread, so callers can compare the id
        // with 0 without a null check.
        return MDHThreadLocal.getHelpdesk() == null ? 0L : MDHThreadLocal.getHelpdesk();
    }

    public void addCustomScriptsFile() {
        String sep = File.separator;
        String customScriptPath = SDDataManager.getInstance().getRootDir() + sep + "custom" + sep + "scripts" + sep + "CustomScripts.js";

        try {
            File customScriptFile = new File(customScriptPath);
            // The file is written only when missing, so an existing scripts file is never
            // overwritten; any failure is logged and not rethrown.
            if (!customScriptFile.exists()) {
                FileWriter writer = new FileWriter(customScriptPath);
                logger.log(Level.INFO, "File created : {0}", customScriptPath);
                writer.write("/* File Used for Custom JavaScripts*/");
                writer.close();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while adding custom scripts file", e);
        }
    }

    public String modifyI18nProp(String key, String value, String lang, Long portalId) throws Exception {
        // The value is cleaned of HTML first; if only whitespace remains, the method throws before
        // any file is read or written.
        value = StringUtil.getInstance().getCleanHTML(value);
        if (value != null && value.trim().isEmpty()) {
            throw new Exception("Operation failed. The input after processing is empty.");
        }

        Properties customProps = getCustomProps(lang, portalId);
        // Captured before the overwrite so the log shows the previous override; it is null when
        // the key had no custom value yet.
        String oldValue = customProps.getProperty(key);
        customProps.setProperty(key, value);
        writeCustomPropsToFiles(customProps, lang, portalId);
        // Cached bundles would otherwise keep serving the text from before the edit.
        ResourceBundle.clearCache();

        populateSystemLog(String.format("Translations Updated for %s from %s to %s.", key, oldValue, value));

        return value;
    }

    public String resetI18nProp(String key, String lang, Long portalId) throws Exception {
        Properties customProps = getProperties(lang, portalId);
        String oldValue = customProps.getProperty(key);
        customProps.remove(key);
        writeCustomPropsToFiles(customProps, lang, portalId);
        ResourceBundle.clearCache();
        // The returned value is the default that applies after the override is gone. For portalId
        // 5 it is the base file with the shared "_common" entries laid over it; for portalId 0 it
        // is the base file only.
        String resetValue = (getLanguageProps(lang, portalId > 0)).getProperty(key);

        populateSystemLog(String.format("Translations reset for %s from %s to %s.", key, oldValue, resetValue));

        return resetValue;
    }

    public String replaceI18nProps(String searchFor, String replaceWith, String[] modKeys, String lang, Long portalId) throws Exception {

        replaceWith = StringUtil.getInstance().getCleanHTML(replaceWith);

        Properties customProps = getCustomProps(lang, portalId);
        String customValue;
        Properties languageProps = getLanguageProps(lang, portalId > 0);
        ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
        // Each key starts from its custom override or, if there is none, from the language
        // default. String.replaceAll treats searchFor as a regular expression, and "$" and "\" in
        // replaceWith act as group references and escapes.
        for (String key : modKeys) {
            customValue = customProps.getProperty(key);
            customValue = customValue == null ? languageProps.getProperty(key) : customValue;
            // The old value for the audit is the text the resource bundle currently serves, and
            // may differ from customValue. lang must hold a language and a country separated by
            // "_".
            String oldValue = ResourcesUtil.getInstance().getResourceBundle(new Locale(lang.split("_")[0], lang.split("_")[1])).getString(key);
            String newValue = customValue.replaceAll(searchFor, replaceWith);
            fieldDiffArrayList.add(new FieldDiff(lang.toLowerCase(), oldValue, newValue));
            customProps.setProperty(key, newValue);
        }
        writeCustomPropsToFiles(customProps, lang, portalId);

        // The audit history is written only after all files were written successfully, and the
        // cache is cleared after that.
        HashMap<String, Object> paramMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "translation", 1L, null);
        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);

        ResourceBundle.clearCache();

        populateSystemLog(String.format("Translations replaced for the keys %s from %s to %s.", Arrays.toString(modKeys), searchFor, replaceWith));

        return replaceWith;
    }

    public Properties getEnglishProps() {
        // An empty lang gives an empty modifier, so this reads ApplicationResources.properties.
        return getProperties("", 0L);
    }

    public Properties getLanguageProps(String lang, boolean isEsmRequired) {
        Properties languageProps = getProperties(lang, 0L);
        if (isEsmRequired) {
            // putAll lets entries from the shared "_common" file (portalId -1) win over base
            // entries with the same key.
            languageProps.putAll(getProperties(lang, -1L));
        }
        return languageProps;
    }

    public Properties getCustomProps(String lang, Long portalId) {
        return getProperties(lang, portalId);
    }

    public int getMyModifCount(String lang, Long portalId) {
        // Counts the keys overridden for the portal; this is 0 when its custom file is missing.
        return getCustomProps(lang, portalId).size();
    }

    private void populateSystemLog(String message) {
        ErrorLogUtil.getInstance().populateCommonSystemLog("Admin",
                "Translations",
                message, "",
                2,
                2);
    }

    public void writeCustomPropsToFiles(Properties newProperties, String lang, Long portalId) throws Exception {
        boolean isSuccess = true;
        // For example, "de_DE" becomes Locale("de", "DE"). A lang without "_" throws here, before
        // any file is touched.
        Locale locale = new Locale(lang.split("_")[0], lang.split("_")[1]);
        Exception writeFailedException = new Exception("Exception while writing props to File");
        // A failure in one resource does not stop the writes to the others. All failures are
        // attached as suppressed exceptions to one exception thrown at the end.
        for (I18NResource type : I18NResource.values()) {
            try {
                type.writeCustomPropsToFile(newProperties, locale, portalId);
            } catch (Exception e) {
                isSuccess = false;
                writeFailedException.addSuppressed(e);
            }
        }

        if (!isSuccess) {
            throw writeFailedException;
        }
    }

    public LinkedHashMap<String, String> getSupportedLanguages() {

        // On a cache miss the rows are queried in ascending LANGUAGE order and cached against the
        // LanguageDetails table. If the query fails, localeDO stays null, the next block throws
        // and logs, and an empty map is returned.
        DataObject localeDO = (DataObject) CacheUtil.getFromCache("LANGUAGE_DETAILS_DO");
        if (localeDO == null) {
            try {
                SelectQuery selectQuery = ResourcesUtil.getInstance().getLanguageDetailsQuery();
                selectQuery.addSortColumn(new SortColumn("LanguageDetails", "LANGUAGE", true));
                localeDO = DataAccessUtil.getInstance().get(selectQuery);
                CacheUtil.addToCache("LANGUAGE_DETAILS_DO", localeDO, Collections.singletonList("LanguageDetails"));
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while getting supported languages", e);
            }
        }
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        try {
            Criteria criteria;
            // Without rebranding, English is put first and the other languages follow in query
            // order; LinkedHashMap keeps that order. With rebranding, only the allowed locales are
            // listed.
            if (!RebrandUtil.getInstance().isRebrand()) {
                criteria = new Criteria(Column.getColumn("LanguageDetails", "LANGUAGE"), "English", QueryConstants.EQUAL);
                Row englishRow = localeDO.getRow("LanguageDetails", criteria);
                map.put((String) englishRow.get("LOCALE"), (String) englishRow.get("I18NKEY"));
                criteria = new Criteria(Column.getColumn("LanguageDetails", "LANGUAGE"), "English", QueryConstants.NOT_EQUAL);
            } else {
                criteria = new Criteria(Column.getColumn("LanguageDetails", "LOCALE"), RebrandUtil.getInstance().getAllowedLanguages(), QueryConstants.IN);
            }
            Iterator ite = localeDO.getRows("LanguageDetails", criteria);

            while (ite.hasNext()) {
                Row r = (Row) ite.next();
                map.put((String) r.get("LOCALE"), (String) r.get("I18NKEY"));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while getting supported languages", e);
        }
        return map;
    }

    /**
     * Loads the ApplicationResources file for the language. A portalId of 0 reads the base file,
     * a negative one the shared "_common" file and a positive one the portal's own "_common_id" file.
     */
    public Properties getProperties(String lang, Long portalId) {
        Properties properties = new Properties();

        // For example, lang "fr_FR" gives "_fr_FR" for portal 0, "_fr_FR_common" for portal -1 and
        // "_fr_FR_common_7" for portal 7. Only the plain "_en_US" is mapped to the base file, so
        // "_en_US_common" still names its own file.
        String modifier = lang.isEmpty() ? "" : "_" + lang + (portalId == 0 ? "" : ("_common" + (portalId > 0 ? "_" + portalId : "")));
        modifier = "_en_US".equals(modifier) ? "" : modifier; //NO I18N

        FileInputStream stream = null;
        try {
            // Traversal characters are removed from the modifier before it becomes part of the
            // file name. A missing file yields empty Properties, and load errors are logged at
            // INFO.
            modifier = SecurityUtil.getInstance().removeDirectoryTraversalChars(modifier);
            String propsFileName = "ApplicationResources" + modifier + ".properties"; //NO I18N
            File propsFile = new File(I18NResource.APP_RES.getPropsDir() + propsFileName);
            if (propsFile.exists()) {
                stream = new FileInputStream(propsFile);
                properties.load(stream);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Error while processing the ApplicationResources properties", ex);
        } finally {

            if (stream != null) {
                //close stream
                try {
                    stream.close();
                } catch (IOException e) {
                    logger.log(Level.INFO, "Error while closing the ApplicationResources properties file stream", e);
                }
            }
        }
        return properties;
    }

    /**
     * Provides the custom locale based on the actual locale.
     */
    public Locale getCustomLocale(Locale locale, Long portalId) {
        String variant;

        // Without the MDH setup, the variant always uses the default helpdesk id and ignores
        // portalId. Otherwise portal 3 gives the variant "common_3", and a portalId of 0 or less
        // gives "common".
        if (!MDHSettings.getInstance().isMDHSetup()) {
            variant = "common_" + MDHSettings.getInstance().getDefaultHelpdeskId();
        } else {
            variant = "common" + (portalId > 0 ? ("_" + portalId) : "");
        }
        return new Locale(locale.getLanguage(), locale.getCountry(), variant);
    }

    public boolean isRTLEnabled() throws Exception {
        // When the setting is not configured, the default "true" makes RTL enabled.
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("RTL_ENABLED", "PortalSettings", "true"));
    }
    
    public static String getI18NFieldName(String entityName, String fieldName) {
    	Field field = Entity.getByName(entityName).getFieldByName(fieldName);
    	// Falls back to the given field name when the field is unknown or has no display value.
    	if(field!=null && field.getDisplayValue()!=null) {
    		fieldName = field.getDisplayValue();
    	}
    	return fieldName;
    }
}
