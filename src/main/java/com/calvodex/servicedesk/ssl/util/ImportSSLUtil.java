/*
 * Handles the server side of importing an SSL certificate and reporting on the one in use.
 * inputPreProcessing copies the uploaded files into a per-user workspace and returns their paths
 * and the form options as JSON. bundleCertificatesIntoKeystore writes a built
 * CertificateChainObject into a JKS or PKCS12 file and copies it into the conf directory, and
 * updateServerXMLFile points the https Connector of server.xml at that file. readServerXMLFile,
 * getSummaryInformation and constructSummaryJSON go the other way: they reload the configured
 * keystore to report subject, issuer, validity and days left, and fetchNumberofDaysToExpiry caches
 * the day count. Import results go to the ImportSSL_History table, the admin audit and a step
 * marker in the cache.
 */
package com.calvodex.servicedesk.ssl.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.helpdesk.action.SupportZipUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.ssl.framework.server.certificate.CertificateUtils;
import com.calvodex.servicedesk.ssl.framework.server.exception.SyMException;
import com.calvodex.servicedesk.ssl.framework.server.fileaccess.FileAccessAPI;
import com.calvodex.servicedesk.ssl.onpremise.server.certificate.CertificateChainBuilder;
import com.calvodex.servicedesk.ssl.onpremise.server.certificate.CertificateChainObject;
import com.calvodex.servicedesk.ssl.onpremise.server.certificate.PFXorJKSCertificateChainBuilder;
import com.calvodex.servicedesk.ssl.onpremise.webclient.admin.certificate.CertificateUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reached only through getInstance. It has no instance fields, so each method works from its
 * arguments, the request, files under the root and conf directories, the cache and the database.
 */
public class ImportSSLUtil {

    //Singleton instance
    private static ImportSSLUtil importSSLUtil = null;
    /**
     * Sent to the client twice: through getSSLRenewalThresholdInDays, and as
     * ssl_renewal_threshold_in_days next to no_of_days_remaining in the summary JSON, so the two
     * values can be compared there.
     */
    private static final int SSL_RENEWAL_THRESHOLD_IN_DAYS = 30;
    
    private static final Logger LOGGER = Logger.getLogger(ImportSSLUtil.class.getName());

    static {
        // Registers BouncyCastle under the name "BC" only when no provider of that name exists.
        // bundleCertificatesIntoKeystore asks for its PKCS12 KeyStore from provider "BC", and that
        // lookup throws NoSuchProviderException if the provider was never added.
        if(Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }
    
    /**
     * Private, so the only instance comes from getInstance.
     */
    private ImportSSLUtil() {}

    /**
     * Method to get singleton instance
     * 
     * @return the ImportSSLUtil's singleton instance
     *
     */
    public static ImportSSLUtil getInstance() {
        // Created on the first call and reused after that. The class keeps no instance state, so
        // every caller gets the same helper.
        if (importSSLUtil == null) {
            importSSLUtil = new ImportSSLUtil();
        }
        return importSSLUtil;
    }

    /**
     * to get the full path of the import SSL workspace folder of the current user
     * 
     * @return the full path of the workspace folder
     */
    public String getSSLWorkSpaceFolderPathForCurrentUser() throws Exception {
        // Builds <root>bin/import_ssl/workspace_user_<userId>. For example, user 5 gets a folder
        // ending in workspace_user_5, which keeps each user's uploads apart. The root directory is
        // joined to "bin" with no separator, so its value must already end in one.
        // createSupportZip rebuilds this same path to collect the folder's files.
        String importSSLWorkspaceFolderPathForCurrentUser = SDDataManager.getInstance().getRootDir() + "bin" + File.separator + "import_ssl" + File.separator + "workspace_user_";
        return importSSLWorkspaceFolderPathForCurrentUser + ServiceDeskUtil.getInstance().getUserId();
    }
    
    /**
     * to get the ssl renewal threshold in days
     * 
     * @return the number of days to renew ssl certificate, from the expiry date of existing certificate
     */
    public static int getSSLRenewalThresholdInDays() {
        return SSL_RENEWAL_THRESHOLD_IN_DAYS;
    }

    /**
     * to get the input parameters which are given in input page and got as JSON
     * 
     * @return the formatted JSONObject with the input parameters
     */
    public JSONObject inputPreProcessing(HttpServletRequest request) throws SyMException {
        // The returned JSON holds keystorePassword, intermediateCertificateOption,
        // certificateEndReplyFileExtension, one workspace path for each uploaded field (keyed by
        // the field name) and file_names. Each key is present only when its input was present.
        JSONObject inputData = new JSONObject();
        try {
            String certificateEndReplyFileExtension = null;
            String originalKeyorKeystoreExtension = null;

            // Copied from the request as given, even when it is null. The check at the end of the
            // method may replace it.
            inputData.put("keystorePassword", request.getParameter("keystorePassword"));

            String intermediateCertificateOption = request.getParameter("intermediateCertificateOption"); // No I18N
            // "Automatic" is stored as the string "true" and "Manual" as "false", with case
            // ignored. Any other value, or no parameter at all, leaves the key out, so readers of
            // this JSON must handle its absence.
            if ("Automatic".equalsIgnoreCase(intermediateCertificateOption)) { // No I18N
                inputData.put("intermediateCertificateOption", "true"); // No I18N
            } else if ("Manual".equalsIgnoreCase(intermediateCertificateOption)) { // No I18N
                inputData.put("intermediateCertificateOption", "false"); // No I18N
            }

            // The multipart files are read from this request attribute as a list of
            // UploadedFileItem. When it is absent, only the password and the option are returned
            // and no workspace folder is created.
            if (request.getAttribute("MULTIPART_FORM_REQUEST") != null) {
                // The six form fields accepted. A file under any other field name aborts the whole
                // import with "Improper file upload" before the remaining files are looked at.
                ArrayList<String> fieldNames = new ArrayList<String>();
                fieldNames.add("certificateEndReply");
                fieldNames.add("originalKeystoreOrPrivateKey");
                fieldNames.add("intermediateCertificateFile1");
                fieldNames.add("intermediateCertificateFile2");
                fieldNames.add("intermediateCertificateFile3");
                fieldNames.add("intermediateCertificateFile4");

                ArrayList<UploadedFileItem> fileList = (ArrayList) request.getAttribute("MULTIPART_FORM_REQUEST");
                // One mkdirs call creates both the user workspace and its downloaded_files
                // subfolder. bundleCertificatesIntoKeystore later writes its temporary keystore
                // into that subfolder.
                new File(getSSLWorkSpaceFolderPathForCurrentUser() + File.separator + "downloaded_files").mkdirs();
                JSONArray fileNames = new JSONArray();
                //iterating through all the input files
                for (UploadedFileItem importSSLCertificateFormItem : fileList) {
                    // An item that carries an exception is turned into a message prefixed with its
                    // file name, for example "site.crt - <error text>". The first such item stops
                    // all processing, so files after it are never copied.
                    if (importSSLCertificateFormItem.getException() != null) {
                        String str = AttachmentUtil.getInstance().getErrorMessage(importSSLCertificateFormItem.getException().getErrorCode());
                        str = importSSLCertificateFormItem.getFileName() + " - " + str;
                        throw new IAMSecurityException(str);
                    } else {
                        String importSSLCertificateFormFieldName = importSSLCertificateFormItem.getFieldName();
                        String importSSLCertificateFormFileName = importSSLCertificateFormItem.getFileName();
                        if (fieldNames.contains(importSSLCertificateFormFieldName)) {
                            // A known field with a null or empty file name is a form input left
                            // blank. It is skipped without an error and without an entry in
                            // file_names.
                            if (importSSLCertificateFormFileName != null && !"".equals(importSSLCertificateFormFileName)) {
                                LOGGER.log(Level.INFO, "---###--- Import SSL Process Inputs : " + importSSLCertificateFormFieldName + ", " + importSSLCertificateFormFileName + " ---###---");
                                fileNames.put(importSSLCertificateFormFileName);
                                // The comparisons later in this method test for dotted values such
                                // as ".cer" and ".key". The extension is lower-cased here so that
                                // the workspace file name is lower-case too.
                                String importSSLCertificateFormFileExtension = CertificateUtil.getInstance().getExtension(importSSLCertificateFormFileName).toLowerCase();

                                if ("certificateEndReply".equalsIgnoreCase(importSSLCertificateFormFieldName)) {
                                    certificateEndReplyFileExtension = importSSLCertificateFormFileExtension;
                                    inputData.put("certificateEndReplyFileExtension", certificateEndReplyFileExtension);
                                }
                                if ("originalKeystoreOrPrivateKey".equalsIgnoreCase(importSSLCertificateFormFieldName)) {
                                    originalKeyorKeystoreExtension = importSSLCertificateFormFileExtension;
                                }

                                //Destination file
                                String importSSLCertificateFormFileDestinationPath = getSSLWorkSpaceFolderPathForCurrentUser() + File.separator + importSSLCertificateFormFieldName + importSSLCertificateFormFileExtension;
                                // The workspace file is named after the form field, not the
                                // uploaded name, so a later upload to the same field with the same
                                // extension takes the same path. Only file_names keeps the names
                                // the user chose.
                                inputData.put(importSSLCertificateFormFieldName, importSSLCertificateFormFileDestinationPath);
                                File importSSLCertificateFormFile = new File(importSSLCertificateFormFileDestinationPath);
                                // Removes any copy left under this path by an earlier attempt
                                // before the new upload is copied in.
                                importSSLCertificateFormFile.delete();
                                try {
                                    //To copy uploaded file to workspace folder
                                    FileUtils.copyFile(importSSLCertificateFormItem.getUploadedFile(), importSSLCertificateFormFile);
                                    // Records the copy with the request path, original name, size,
                                    // destination, user, an operation tag built from the field
                                    // name, and the client IP.
                                    SDPAPIUtil.logFileIO(SecurityUtil.getRequestPath(request), importSSLCertificateFormItem.getFileName(),
                                            importSSLCertificateFormItem.getFileSize(), importSSLCertificateFormFileDestinationPath, ServiceDeskUtil.getInstance().getUserId(),
                                            "ImportSSLCert" + importSSLCertificateFormFieldName, SDPAPIUtil.getClientIP(request), true);
                                } catch (Exception e) {
                                    LOGGER.log(Level.SEVERE, "Exception occurred when copying the uploaded file to the workspace folder!", e);
                                    // The copy error itself is only logged. The exception thrown
                                    // carries the localized "file not moved" text from the
                                    // request's resource bundle.
                                    String str = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.file.notmoved"); // No I18N
                                    throw new IAMSecurityException(str);
                                }
                            }
                        } else {
                            throw new IAMSecurityException("Improper file upload");
                        }
                    }

                }
                // Holds the original upload names in the order they came in. addAdminAuditHistory
                // later reads this array for the audit entry.
                inputData.put("file_names", fileNames);
            }
            // When the end reply is a .cer, .crt or .p7b file and the private key is a .key file,
            // the submitted password is replaced with a fixed one. For example, site.crt with
            // site.key gets the fixed value, while site.crt with site.pfx keeps the password the
            // user entered.
            if ((".cer".equalsIgnoreCase(certificateEndReplyFileExtension) || ".crt".equalsIgnoreCase(certificateEndReplyFileExtension) || ".p7b".equalsIgnoreCase(certificateEndReplyFileExtension)) && ".key".equalsIgnoreCase(originalKeyorKeystoreExtension)) {
                inputData.put("keystorePassword", "sdpsecured");
            }
        } catch (Exception e) {
            // SyMException and IAMSecurityException are rethrown as they are. IAMSecurityException
            // can pass through a method that declares only SyMException because it is unchecked.
            // Anything else, such as a JSONException, is wrapped as SyMException 81001.
            LOGGER.log(Level.SEVERE, "Exception occurred when parsing the inputs received from the client! : {0}", e.getMessage());
            if (e instanceof SyMException) {
                throw (SyMException) e;
            } else if (e instanceof IAMSecurityException) {
                throw (IAMSecurityException) e;
            } else {
                throw new SyMException(81001, e);
            }
        }
        return inputData;
    }

    /**
     * to create a keystore from the SSL certificate, private key, intermediate certificates and upload it in the sdp keystore file
     * 
     * @param certificateResponseObject, uploadedServerKeystorePassword and isKeystoreContainer
     *
     * @return a boolean whose value is true when successful and false when unsuccessful
     */
    public Boolean bundleCertificatesIntoKeystore(CertificateChainObject certificateResponseObject, String uploadedServerKeystorePassword, Boolean isKeystoreContainer) throws SyMException {
        // Writes the key and chain to a temporary file under downloaded_files and only then copies
        // it over the file in conf, so a failure while building or storing leaves the conf file as
        // it was. Returns whatever FileAccessAPI.copyFile reports. A null isKeystoreContainer
        // fails on unboxing inside the try and comes out as SyMException 81002.
        FileOutputStream outputStream = null;
        Boolean keystoreCreationAndMovement = false;
        try {
            KeyStore keyStore; //No I18N
            String temporaryDestinationPath; //No I18N
            String finalDestinationPath; //No I18N
            // true gives a JKS store saved as sdp.keystore. false gives a PKCS12 store from
            // BouncyCastle saved as sdp.pfx. updateServerXMLFile makes the same choice when it
            // writes the path.
            if(isKeystoreContainer) {
                keyStore = KeyStore.getInstance("JKS");
                temporaryDestinationPath =  getSSLWorkSpaceFolderPathForCurrentUser() + File.separator + "downloaded_files" + File.separator + "sdp.keystore";
                finalDestinationPath = SDDataManager.getInstance().getConfDir() + "sdp.keystore";
            }
            else {
                keyStore = KeyStore.getInstance("PKCS12", "BC");
                temporaryDestinationPath =  getSSLWorkSpaceFolderPathForCurrentUser() + File.separator + "downloaded_files" + File.separator + "sdp.pfx";
                finalDestinationPath = SDDataManager.getInstance().getConfDir() + "sdp.pfx";
            }
            // Loading with a null stream sets up an empty store. setKeyEntry and store would throw
            // KeyStoreException on a store that was never loaded.
            keyStore.load(null, null);
            // The chain is the server certificate, then the intermediates in their given order,
            // then the root unless it is already in the list (contains compares with equals). For
            // example, server S with intermediates [I1, I2] and root R gives [S, I1, I2, R], while
            // intermediates [I1, R] give [S, I1, R]. The chain starts with the certificate that
            // matches the private key.
            List<Certificate> certificateChainList = new ArrayList<Certificate>(); //No I18N
            certificateChainList.add(certificateResponseObject.serverCertificate);
            certificateChainList.addAll(Arrays.asList(certificateResponseObject.intermediateCertificate));
            if(!certificateChainList.contains(certificateResponseObject.rootCACertificate)) {
                certificateChainList.add(certificateResponseObject.rootCACertificate);
            }
            Certificate[] certificateChainArray = new Certificate[certificateChainList.size()];
            certificateChainArray = certificateChainList.toArray(certificateChainArray);
            // The one password protects both the key entry and the store file. A null password
            // throws when toCharArray is called and ends up as SyMException 81002.
            keyStore.setKeyEntry(certificateResponseObject.certificateAlias, certificateResponseObject.serverKey, uploadedServerKeystorePassword.toCharArray(), certificateChainArray);
            outputStream = new FileOutputStream(temporaryDestinationPath);
            keyStore.store(outputStream, uploadedServerKeystorePassword.toCharArray());            
            // Can be false without any exception; the method then returns false while the
            // temporary file stays in the workspace.
            keystoreCreationAndMovement = FileAccessAPI.getInstance().copyFile(temporaryDestinationPath, finalDestinationPath);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred when bundling certificates into a keystore! : {0}", e.getMessage());
            if (e instanceof SyMException) {
                throw (SyMException) e;
            } else {
                throw new SyMException(81002, e);
            }
        } finally {
            // The stream is closed here whether storing worked or not. A failure to close is only
            // logged, so it cannot replace the result or the exception already on its way out.
            try {
                if (outputStream != null) {                    
                    outputStream.close();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred when bundling certificates into a keystore! : {0}", e.getMessage());
            }
        }
        return keystoreCreationAndMovement;
    }

    
    /**
     * to update server.xml file with new attribute values
     * 
     * @param keystorePassword and isKeystoreContainer
     *
     */
    public void updateServerXMLFile(String keystorePassword, Boolean isKeystoreContainer) throws SyMException {
        // Writes the keystore path relative to the root, "conf/sdp.keystore" or "conf/sdp.pfx",
        // which matches the file bundleCertificatesIntoKeystore copies into conf.
        // getSummaryInformation resolves it against the root directory. Every Connector whose
        // scheme is https is updated, while readServerXMLFile reads only the first one.
        FileWriter writer = null;
        try {
            String keystorePath;
            if(isKeystoreContainer) {
                keystorePath = "conf" + File.separator + "sdp.keystore"; 
            }
            else {
                keystorePath = "conf" + File.separator + "sdp.pfx"; 
            }
            String serverXMLPath = SDDataManager.getInstance().getConfDir() + "server.xml";
            final File f = new File(serverXMLPath);
            final DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
            final Document document = docBuilder.parse(f);
            // Installs the AES-256 implementation in CryptoUtil before the password is encrypted.
            // readServerXMLFile installs the same implementation before it decrypts, which is what
            // lets a value written here be read back there.
            CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
            Element rootElement = document.getDocumentElement();
            NodeList connectorList = rootElement.getElementsByTagName("Connector");
            for (int i = 0; i < connectorList.getLength(); i++) {
                Element connectorElement = (Element) connectorList.item(i);
                // Only connectors whose scheme attribute is exactly "https" change. Connectors
                // with any other scheme, or no scheme, keep their attributes.
                if (connectorElement.getAttribute("scheme").equals("https")) { //No I18N
                    connectorElement.setAttribute("keystoreFile", keystorePath);
                    connectorElement.setAttribute("keystorePass", CryptoUtil.encrypt(keystorePassword));
                    // A PFX file needs keystoreType set to pkcs12. For JKS the attribute is
                    // removed, so that no pkcs12 value from an earlier PFX import stays behind.
                    if(!isKeystoreContainer) {
                        connectorElement.setAttribute("keystoreType", "pkcs12");
                    }
                    else {
                        connectorElement.removeAttribute("keystoreType");
                    }
                }
            }

            // External DTD and stylesheet access are turned off on the factory before the
            // transformer is made. INDENT re-indents the whole file when it is written back.
            final TransformerFactory fac = TransformerFactory.newInstance();
            fac.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            fac.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            final Transformer trans = fac.newTransformer();
            trans.setOutputProperty(OutputKeys.INDENT, "yes");
            //Writing to server.xml file
            final File file = new File(serverXMLPath);
            // The file was parsed a moment earlier, so it normally exists already and
            // createNewFile is not reached.
            if (!file.exists()) {
                file.createNewFile();
            }
            final DOMSource domSource = new DOMSource(rootElement);
            // Opening the FileWriter empties server.xml; the transform then writes the whole
            // updated document into it.
            writer = new FileWriter(file);
            final StreamResult streamResult = new StreamResult(writer);
            trans.transform(domSource, streamResult);

            // Closed here on success. The close in finally then has no effect, because closing a
            // Writer that is already closed does nothing.
            if (writer != null) {
                writer.flush();
                writer.close();
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred when updating server.xml file with imported SSL certificate entries! : {0}", e.getMessage());
            if (e instanceof SyMException) {
                throw (SyMException) e;
            } else {
                throw new SyMException(81005, e);
            }
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception occurred when updating server.xml file with imported SSL certificate entries! : {0}", e.getMessage());
                }
            }
        }
    }

    /**
     * to read server.xml file to get the existing SSL certificate keystore file path, password and type
     * 
     *
     */
    public HashMap<String, String> readServerXMLFile() {
        // Returns isHTTPS as "true" or "false". When an https connector exists, the map also holds
        // keystoreFile, the decrypted keystorePass and keystoreType from the first such connector.
        // Any failure, including a missing file or a failed decryption, returns null instead of a
        // map, and fetchNumberofDaysToExpiry checks for that.
        HashMap<String, String> serverXMLProperties = new HashMap<String, String>();
        try {
            Boolean isHTTPS = false;
            String serverXMLPath = SDDataManager.getInstance().getConfDir() + "server.xml";
            final File f = new File(serverXMLPath);
            final DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
            final Document document = docBuilder.parse(f);
            CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
            Element rootElement = document.getDocumentElement();
            NodeList connectorList = rootElement.getElementsByTagName("Connector");
            for (int i = 0; i < connectorList.getLength(); i++) {
                Element connectorElement = (Element) connectorList.item(i);
                if (connectorElement.getAttribute("scheme").equals("https")) { //No I18N
                    isHTTPS = true;
                    serverXMLProperties.put("keystoreFile", connectorElement.getAttribute("keystoreFile"));
                    // The password is decrypted here, so the map holds it as plain text for
                    // getSummaryInformation to open the keystore with.
                    serverXMLProperties.put("keystorePass", CryptoUtil.decrypt(connectorElement.getAttribute("keystorePass")));
                    // Stored even when the attribute is absent. getSummaryInformation does not
                    // read it and picks its loader settings from the file extension instead.
                    serverXMLProperties.put("keystoreType", connectorElement.getAttribute("keystoreType")); //No I18N
                    break;
                }
            }
            // Stored as a string because the map maps strings to strings. getSummaryInformation
            // parses it back with Boolean.valueOf.
            serverXMLProperties.put("isHTTPS", String.valueOf(isHTTPS)); //No I18N
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred when reading server.xml file for SSL certificate entries!", e);
            return null;
        }
        return serverXMLProperties;
    }

    /**
     * to get the details about the SSL certificate imported
     * 
     * @param certificate
     *
     * @return a JSONObject with the details about certificate subject
     */
    public JSONObject getCertificateSubjectJSON(X509Certificate certificate) {
        // For each of CN, OU, O, L, ST and C, only the first value of the first matching RDN is
        // kept, and a missing attribute gives "". For example, subject "CN=host1, O=Org" gives
        // common_name "host1", organization_name "Org" and "" for the other four. If an exception
        // occurs, the JSON is returned holding only the keys put before the failure.
        JSONObject certificateSubjectJSON = null;
        try {
            certificateSubjectJSON = new JSONObject();
            X500Name x500name = new JcaX509CertificateHolder(certificate).getSubject();
            RDN commonName = x500name.getRDNs(BCStyle.CN) != null && x500name.getRDNs(BCStyle.CN).length > 0 ? x500name.getRDNs(BCStyle.CN)[0] : null; //No I18N
            RDN organizationalUnit = x500name.getRDNs(BCStyle.OU) != null && x500name.getRDNs(BCStyle.OU).length > 0 ? x500name.getRDNs(BCStyle.OU)[0] : null; //No I18N
            RDN organization = x500name.getRDNs(BCStyle.O) != null && x500name.getRDNs(BCStyle.O).length > 0 ? x500name.getRDNs(BCStyle.O)[0] : null; //No I18N
            RDN localityOrCity = x500name.getRDNs(BCStyle.L) != null && x500name.getRDNs(BCStyle.L).length > 0 ? x500name.getRDNs(BCStyle.L)[0] : null; //No I18N
            RDN stateOrProvince = x500name.getRDNs(BCStyle.ST) != null && x500name.getRDNs(BCStyle.ST).length > 0 ? x500name.getRDNs(BCStyle.ST)[0] : null; //No I18N
            RDN countryCode = x500name.getRDNs(BCStyle.C) != null && x500name.getRDNs(BCStyle.C).length > 0 ? x500name.getRDNs(BCStyle.C)[0] : null; //No I18N

            certificateSubjectJSON.put("common_name", commonName != null ? IETFUtils.valueToString(commonName.getFirst().getValue()) : ""); // No I18N
            certificateSubjectJSON.put("organizational_unit", organizationalUnit != null ? IETFUtils.valueToString(organizationalUnit.getFirst().getValue()) : ""); // No I18N
            certificateSubjectJSON.put("organization_name", organization != null ? IETFUtils.valueToString(organization.getFirst().getValue()) : ""); // No I18N
            certificateSubjectJSON.put("locality_city", localityOrCity != null ? IETFUtils.valueToString(localityOrCity.getFirst().getValue()) : ""); // No I18N
            certificateSubjectJSON.put("state_province", stateOrProvince != null ? IETFUtils.valueToString(stateOrProvince.getFirst().getValue()) : ""); // No I18N
            certificateSubjectJSON.put("country_code", countryCode != null ? IETFUtils.valueToString(countryCode.getFirst().getValue()) : ""); // No I18N
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred when reading certificate details from the certificate file! ", e);
        }
        return certificateSubjectJSON;
    }

    /**
     * to get the CN name of the issuer of the SSL certificate
     * 
     * @param certificate
     *
     * @return a String with common name of the issuer of the certificate type X509
     */
    public String getIssuerName(X509Certificate certificate) {
        // Three different results: the issuer CN, "" when the issuer has no CN, and null when the
        // certificate cannot be read.
        try {
            X500Name x500name = new JcaX509CertificateHolder(certificate).getIssuer();
            RDN commonName = x500name.getRDNs(BCStyle.CN) != null && x500name.getRDNs(BCStyle.CN).length > 0 ? x500name.getRDNs(BCStyle.CN)[0] : null; //No I18N

            return commonName != null ? IETFUtils.valueToString(commonName.getFirst().getValue()) : "";
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred when reading certificate details from the certificate file! ", e);
            return null;
        }
    }

    /**
     * to get the Subject Alternative Name also known as SAN from the certificate details
     * 
     * @param cert
     *
     * @return a String array with Subject Alternative Names of the certificate, from where not possible to get the details a null will be returned
     */
    public String[] getDNSSubjectAlts(X509Certificate cert) {
        // getSubjectAlternativeNames returns null when the certificate has no SAN extension. A
        // parse failure is logged and treated the same way. Each entry is a two-item list of an
        // Integer type and a value. The method returns null, never an empty array, when nothing
        // matched.
        LinkedList subjectAltList = new LinkedList();
        Collection c = null;

        try {
            c = cert.getSubjectAlternativeNames();
        } catch (CertificateParsingException cpe) {
            LOGGER.log(Level.SEVERE, "Exception occurred when reading Subject Alternative Name (SAN) from the certificate file! ", cpe); // No I18N
        }

        if (c != null) {
            Iterator it = c.iterator();
            while (it.hasNext()) {
                List list = (List) it.next();
                int type = ((Integer) list.get(0)).intValue();
                // Only dNSName (2) and iPAddress (7) entries are added to the list.
                if ((2 == type) || (7 == type)) {
                    // For these two entry types the JDK gives the value as a String, and this cast
                    // depends on that.
                    String s = (String) list.get(1);
                    subjectAltList.add(s);
                }
            }
        }
        if (!subjectAltList.isEmpty()) {
            String[] subjectAlts = new String[subjectAltList.size()];
            subjectAltList.toArray(subjectAlts);
            return subjectAlts;
        }
        return null;
    }
    
    /**
     * constructs a summary information JSON of the imported SSL Certificate
     * 
     * @param certificateResponseObject
     *
     * @return a JSONObject with summary information of the imported SSL certificate
     */
    public JSONObject constructSummaryJSON(CertificateChainObject certificateResponseObject) throws SyMException {
        // The result holds end_certificate, certificate_chain and import_details. The throws
        // clause is declared, but every exception is caught and logged, so a caller can get a JSON
        // that holds only the keys put before the failure.
        JSONObject summaryInformationJSON = null;
        try {
            summaryInformationJSON = new JSONObject();
            JSONObject endCertificateJSON = new JSONObject();
            X509Certificate endCertificate = (X509Certificate) certificateResponseObject.serverCertificate;
            JSONObject endCertificateSubjectJSON = getCertificateSubjectJSON(endCertificate);
            endCertificateJSON.put("subject", endCertificateSubjectJSON);
            endCertificateJSON.put("issuer_name", getIssuerName(endCertificate));
            // Dates are formatted for the current user through ServiceDeskUtil.getTimeAsString
            // with "" as the third argument.
            endCertificateJSON.put("valid_from", ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), endCertificate.getNotBefore().getTime(), ""));
            endCertificateJSON.put("valid_to", ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), endCertificate.getNotAfter().getTime(), ""));
            
            // Integer division truncates toward zero. For example, 36 hours left gives 1, an
            // expiry 12 hours ago gives 0, and 36 hours ago gives -1. The divisor 86,400,000 fits
            // in an int, and the long result is cast back to int.
            Long expiryInMillis = endCertificate.getNotAfter().getTime();
            int noOfDaysRemaining = (int) ((expiryInMillis - System.currentTimeMillis()) / (24 * 60 * 60 * 1000));
            endCertificateJSON.put("no_of_days_remaining", noOfDaysRemaining);
            endCertificateJSON.put("ssl_renewal_threshold_in_days", SSL_RENEWAL_THRESHOLD_IN_DAYS); // No I18N
            endCertificateJSON.put("signature_algorithm", endCertificate.getSigAlgName());
            // Key algorithm and key size are filled in only for RSA public keys. For any other key
            // type both keys are left out.
            if (endCertificate.getPublicKey() instanceof RSAPublicKey) {
                endCertificateJSON.put("key_algorithm", "RSA");
                RSAPublicKey publicKey = (RSAPublicKey) endCertificate.getPublicKey();
                endCertificateJSON.put("key_size", publicKey.getModulus().bitLength() + " Bits");
            }
            // Every name is followed by ", " and the last two characters are then cut off. For
            // example, ["a", "b"] becomes "a, b, " and then "a, b". getDNSSubjectAlts returns null
            // rather than an empty array, so the builder here always holds at least one entry.
            String[] subjectiveAlternativeNames = getDNSSubjectAlts(endCertificate); //No I18N
            if (subjectiveAlternativeNames == null) {
                endCertificateJSON.put("subject_alternative_names", ""); //No I18N
            } else {
                StringBuilder sanBuilder = new StringBuilder();
                for (String sanItem : subjectiveAlternativeNames) {
                    sanBuilder.append(sanItem).append(",").append(" ");
                }
                endCertificateJSON.put("subject_alternative_names", sanBuilder.toString().substring(0, sanBuilder.length() - 2));
            }
            summaryInformationJSON.put("end_certificate", endCertificateJSON); // No I18N

            // certificate_chain lists only the intermediates, each with its subject, issuer and
            // valid_to. The server certificate is described under end_certificate, and the root is
            // not listed on its own.
            JSONArray intermediateCertificatesJSON = new JSONArray();
            for (int i = 0; i < certificateResponseObject.intermediateCertificate.length; i++) {
                JSONObject intermediateCertificateJSON = new JSONObject();
                X509Certificate intermediateCertificate = (X509Certificate) certificateResponseObject.intermediateCertificate[i];
                JSONObject intermediateCertificateSubjectJSON = getCertificateSubjectJSON(intermediateCertificate);
                intermediateCertificateJSON.put("subject", intermediateCertificateSubjectJSON);
                intermediateCertificateJSON.put("issuer_name", getIssuerName(intermediateCertificate));
                intermediateCertificateJSON.put("valid_to", ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), intermediateCertificate.getNotAfter().getTime(), ""));
                intermediateCertificatesJSON.put(intermediateCertificateJSON);
            }
            summaryInformationJSON.put("certificate_chain", intermediateCertificatesJSON); // No I18N

            // Null when no successful import is recorded. org.json removes a key when it is given
            // null, so import_details is then absent.
            JSONObject recentImporterData = getRecentImporterDetails();
            summaryInformationJSON.put("import_details", recentImporterData);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred when constructing certificate details JSON of imported SSL certificate! ", e);
        }
        return summaryInformationJSON;
    }

    /**
     * to give the client some time before settling for the next method in sequence
     * 
     * @param step and startTime
     *
     */
    public void waitAndUpdateStatus(String step, Long startTime) throws SyMException {
        // Returns no earlier than two seconds after startTime. For example, a step that took 500
        // ms waits about 1500 ms more, and one that took 3 s does not wait at all. A null
        // startTime fails on unboxing before the try and comes out as a NullPointerException.
        int i = 0;
        while ((System.currentTimeMillis() - startTime) < 2000) {
            i++;
        }
        try {
            // Saves the finished step's name under IMPORT_SSL_CURRENT_STEP, where a later reader
            // of the cache can find how far the import has got.
            CacheUtil.addToCache("IMPORT_SSL_CURRENT_STEP", step, null);
            LOGGER.log(Level.INFO, "---###--- Import SSL Step : " + step + " Completed ---###---");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred when updating current status of import process into cache! : {0}", e.getMessage());
            if (e instanceof SyMException) {
                throw (SyMException) e;
            } else {
                throw new SyMException(81006, e);
            }
        }
    }

    /**
     * to create a zip with the workspace files of import SSL process along with the relevant log and configuration files
     *
     */
    //Creates a support zip in case of failures in import process
    public void createSupportZip(String filePath) {
        // Zips the user's workspace tree plus fixed log and configuration files into filePath.zip.
        // It then gzips that file into filePath.zip.gz and deletes the plain .zip whether or not
        // the steps worked. Errors are logged and never thrown, so a caller cannot tell whether
        // the archive was made.
        GZIPOutputStream gzipOutputStream = null;
        FileInputStream in = null;
        ZipOutputStream out = null;
        try {
            // The workspace path is rebuilt here the same way as in
            // getSSLWorkSpaceFolderPathForCurrentUser, so only the current user's uploads and
            // temporary keystores are included.
            ArrayList<String> fileArrayList = FileAccessAPI.getInstance().getFilesListWithRecursion(SDDataManager.getInstance().getRootDir() + "bin" + File.separator + "import_ssl" + File.separator + "workspace_user_" + ServiceDeskUtil.getInstance().getUserId(), null);
            fileArrayList.add(SDDataManager.getInstance().getLogDir() + "importssl0.txt");
            fileArrayList.add(SDDataManager.getInstance().getLogDir() + "importssl1.txt");
            fileArrayList.add(SDDataManager.getInstance().getLogDir() + "serverout0.txt");
            fileArrayList.add(SDDataManager.getInstance().getLogDir() + "serverout1.txt");
            fileArrayList.add(SDDataManager.getInstance().getLogDir() + "boot.log");
            fileArrayList.add(SDDataManager.getInstance().getConfDir() + "buildInfo.xml");
            fileArrayList.add(SDDataManager.getInstance().getConfDir() + "sdpArchitecture.xml");
            fileArrayList.add(SDDataManager.getInstance().getConfDir() + "server.xml");
            // Reassign the fileList
            File[] fileList = new File[fileArrayList.size()];
            for (int i = 0; i < fileArrayList.size(); i++) {
                fileList[i] = new File(fileArrayList.get(i));
            }

            out = new ZipOutputStream(new FileOutputStream(filePath + ".zip"));
            //To add all the files into the stream.
            SupportZipUtil.zipRecursively(out, fileList);
            // Complete the ZIP file
            out.close();
            // Compress the .zip file
            gzipOutputStream = new GZIPOutputStream(new FileOutputStream(filePath + ".zip.gz"));
            in = new FileInputStream(filePath + ".zip");
            // Copies in 1024-byte blocks. read returns -1 at end of file, which ends the loop.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                gzipOutputStream.write(buf, 0, len);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred when creating support zip for failure of import SSL certificate! ", e);
        } finally {
            try {
                // Closes the zip also when zipping failed; after a success this does nothing.
                out.close();
                // Complete the GZIP file
                in.close();
                // finish writes the GZIP trailer, which makes the .gz file complete, before close
                // releases the file.
                gzipOutputStream.finish();
                gzipOutputStream.close();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred when creating support zip for failure of import SSL certificate! : {0}", e.getMessage());
            }
            (new File(filePath + ".zip")).delete();
        }
    }

    /**
     * to add the details of the performer and result of an import SSL certificate process to database table
     *
     */
    public void addImporterDetails(Boolean isImportSuccess, String description) {
        // Inserts one ImportSSL_History row holding the user id, the current time in milliseconds,
        // the description and the success flag, each set by column position. A failed insert is
        // logged and a system log entry is attempted; a failure of that is only logged too.
        // Callers therefore never see an exception from this method.
        try {
            Row row = new Row("ImportSSL_History"); //No I18N
            row.set(2, ServiceDeskUtil.getInstance().getUserId());
            row.set(3, new Date().getTime());
            row.set(4, description);
            row.set(5, isImportSuccess);
            DataObject dataObject = new WritableDataObject();
            dataObject.addRow(row);
            DataAccessUtil.getInstance().add(dataObject);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred when updating importer details into database!", e);
            try {
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Import SSL Certificates", "Error occurred while adding the importer details into the DB during the process of importing the SSL certificate by the user : " + ServiceDeskUtil.getInstance().getUserName(), e.getMessage(), 2, 1);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception in trying to populate System Log when unable to add importer details during the SSL certificate Import process! : {0}", ex.getMessage());
            }
        }
    }
    
    /**
     * to get the importer details which performed the successful import SSL certificate process
     *
     */
    public JSONObject getRecentImporterDetails() {
        // Reads the successful rows of ImportSSL_History sorted on IMPORT_TIME and reports the
        // first one. Returns null when there is no such row or when the query fails.
        JSONObject recentImporterData = null;
        try {
            //Creating query
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ImportSSL_History")); //No I18N
            sq.addSelectColumn(Column.getColumn("ImportSSL_History", "*")); //No I18N
            //Adding criteria
            Criteria criteria = new Criteria(Column.getColumn("ImportSSL_History", "IS_IMPORT_SUCCESS"), true, QueryConstants.EQUAL); //No I18N
            sq.setCriteria(criteria);
            SortColumn sc = new SortColumn(Column.getColumn("ImportSSL_History", "IMPORT_TIME"), false); //No I18N
            sq.addSortColumn(sc);
            //Executing query
            DataObject dataObject = DataAccessUtil.getInstance().get(sq);
            // containsTable is false when no row matched, and null is then returned.
            if (dataObject.containsTable("ImportSSL_History")) { //No I18N
                recentImporterData = new JSONObject();
                Row row = dataObject.getFirstRow("ImportSSL_History"); //No I18N
                // The values are read through toString and Long.valueOf, so this works with
                // whatever numeric type the row holds.
                recentImporterData.put("imported_by", ServiceDeskUtil.getInstance().getUserName(Long.valueOf(row.get("IMPORT_USER_ID").toString()))); //No I18N
                recentImporterData.put("imported_on", ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), Long.valueOf(row.get("IMPORT_TIME").toString()), "N/A")); // No I18N
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred when reading importer details from database! ", e);
        }
        return recentImporterData;
    }
    
    /**
     * to get the summary information of the SSL certificate which is imported successfully into SDP
     *
     */
    public JSONObject getSummaryInformation(HashMap<String, String> serverXMLProperties) throws Exception {
        // When isHTTPS is false, only isHTTPS and isDcHTTPS are set. Otherwise the configured
        // keystore is reloaded. A self-signed server certificate gets only isSelfSigned=true, and
        // any other certificate also gets the nested summaryInformationJSON from
        // constructSummaryJSON. A null map throws a NullPointerException, so callers pass the
        // result of readServerXMLFile only after checking it.
        CertificateChainBuilder certificateImportHandler;
        CertificateChainObject certificateResponseObject;
        JSONObject summaryInformationJSON = new JSONObject();

        Boolean isHTTPS = Boolean.valueOf(serverXMLProperties.get("isHTTPS")); //No I18N
        if (isHTTPS) {
            summaryInformationJSON.put("isHTTPS", true); //No I18N

            Properties importConfigurationProperties = new Properties();
            // Chooses the loader flag by the file's extension. ".jks" sets jksUpload and
            // ".keystore" sets keystoreUpload, while any other extension, such as ".pfx", sets
            // neither flag.
            String keystoreExtension = CertificateUtil.getInstance().getExtension(serverXMLProperties.get("keystoreFile"));
            if (keystoreExtension.equalsIgnoreCase(".jks")) { // No I18N
                importConfigurationProperties.setProperty("jksUpload", Boolean.toString(Boolean.TRUE));  //No I18N
            }
            else if(keystoreExtension.equalsIgnoreCase(".keystore")) {
                importConfigurationProperties.setProperty("keystoreUpload", Boolean.toString(Boolean.TRUE)); //No I18N
            }
            // keystoreFile is the relative path that updateServerXMLFile wrote, such as
            // conf/sdp.pfx. It is resolved against the root directory here with an added
            // separator.
            String certificateEndReply = SDDataManager.getInstance().getRootDir() + File.separator + serverXMLProperties.get("keystoreFile");
            certificateImportHandler = new PFXorJKSCertificateChainBuilder(certificateEndReply, serverXMLProperties.get("keystorePass"), importConfigurationProperties);
            certificateResponseObject = certificateImportHandler.loadRequest();
            if (CertificateUtils.isCertificateSelfSigned((X509Certificate) certificateResponseObject.serverCertificate)) {
                summaryInformationJSON.put("isSelfSigned", true); //No I18N
            } else {
                summaryInformationJSON.put("isSelfSigned", false); //No I18N
                summaryInformationJSON.put("summaryInformationJSON", getInstance().constructSummaryJSON(certificateResponseObject));
            }
        } else {
            summaryInformationJSON.put("isHTTPS", false); //No I18N
        }
        
        // Both classes are looked up by name, and their public methods are called through
        // reflection. isDcHTTPS is 1 when the DC connection is set up and uses https, 0 when it is
        // set up without https, and -1 when it is not set up. Lookup or call failures are passed
        // on, since the method declares Exception.
        Class DCBundlingUtil = Class.forName("com.calvodex.servicedesk.asset.util.DCBundlingUtil");
        Method getInstance = DCBundlingUtil.getMethod("getInstance");
        Object instance = getInstance.invoke(DCBundlingUtil);
        Method method = instance.getClass().getMethod("isDCConfigured", boolean.class);
        if ((Boolean) method.invoke(instance, false)) {
            Class DCAPIChannel = Class.forName("com.calvodex.servicedesk.asset.dc.DCAPIChannel");
            getInstance = DCAPIChannel.getMethod("getInstance");
            instance = getInstance.invoke(DCAPIChannel);
            method = instance.getClass().getMethod("isDcHttps");
            if ((Boolean) method.invoke(instance)) {
                summaryInformationJSON.put("isDcHTTPS", 1);  //No I18N
            } else {
                summaryInformationJSON.put("isDcHTTPS", 0);  //No I18N
            }
        } else {
            summaryInformationJSON.put("isDcHTTPS", -1);  //No I18N
        }
        
        return summaryInformationJSON;
    }
    
    /**
     * to fetch the number of days remaining for certificate expiry after successful import of SSL certificate into SDP
     *
     */
    public int fetchNumberofDaysToExpiry() {
        // 999 is returned when the server is not on HTTPS, when the certificate is self-signed,
        // when server.xml cannot be read, or when any exception occurs. A computed value is cached
        // and served from the cache on later calls. The 999 cases store nothing, so each call in
        // those cases rereads server.xml and the keystore.
        int noOfDaysRemaining = 999;
        try {
            if(CacheUtil.getFromCache("NO_OF_DAYS_TO_SSL_CERT_EXPIRY") != null) { //No I18N
                // The cached value was stored as an int and is read back through toString, so any
                // cached type whose string form is a plain integer works.
                noOfDaysRemaining = Integer.valueOf(CacheUtil.getFromCache("NO_OF_DAYS_TO_SSL_CERT_EXPIRY").toString());
            }
            else {
                HashMap<String, String> serverXMLProperties = getInstance().readServerXMLFile();                
                if (serverXMLProperties != null) {
                    JSONObject summaryJSON = getSummaryInformation(serverXMLProperties);
                    if(summaryJSON.getBoolean("isHTTPS") && !summaryJSON.getBoolean("isSelfSigned")) {
                        // Follows summaryInformationJSON, then end_certificate, then
                        // no_of_days_remaining, as constructSummaryJSON builds them. If
                        // constructSummaryJSON stopped early and a key is missing, getJSONObject
                        // throws, the catch below logs it, and 999 is returned.
                        noOfDaysRemaining = summaryJSON.getJSONObject("summaryInformationJSON").getJSONObject("end_certificate").getInt("no_of_days_remaining");
                        CacheUtil.addToCache("NO_OF_DAYS_TO_SSL_CERT_EXPIRY", noOfDaysRemaining, null);
                    }
                }
            }
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred when estimating expiry date of SSL certificate!", e);
        }
        return noOfDaysRemaining;
    }
    
    /**
     * to log the audit of successful import SSL certificate process
     *
     */
    public void addAdminAuditHistory(JSONObject historyDetails) throws Exception {
        // historyDetails must hold file_names as an array, subject and issuer as strings, and
        // is_auto_download as a boolean. A missing key throws JSONException out of this method.
        // Each FieldDiff records only a new value, with the old value null.
        HashMap paramMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "ssl", 1L, null, null, true);
        List<FieldDiff> historyDiffValue = new ArrayList<>();
        // Only the brackets of the JSON array text are removed, and the quotes stay. For example,
        // ["site.crt","site.key"] is stored as "site.crt","site.key".
        String certificateFileNames = historyDetails.getJSONArray("file_names").toString().replaceAll("[\\[\\]]", "");
        historyDiffValue.add(new FieldDiff("certificate_file_names", null, certificateFileNames));
        historyDiffValue.add(new FieldDiff("subject_name", null, historyDetails.getString("subject")));
        historyDiffValue.add(new FieldDiff("issuer_name", null, historyDetails.getString("issuer")));
        historyDiffValue.add(new FieldDiff("is_auto_download", null, historyDetails.getBoolean("is_auto_download")));
        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiffValue, null, paramMap);
    }
}
