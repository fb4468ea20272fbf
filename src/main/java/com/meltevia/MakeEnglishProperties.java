package com.meltevia;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import uyun.hawk.discovery.action.protocol.api.ProtocolFieldMetadata;
import uyun.hawk.discovery.action.protocol.api.ProtocolFieldMetadataEnum;
import uyun.hawk.discovery.action.protocol.api.ProtocolMetadata;
import uyun.hawk.discovery.action.protocol.spi.SessionFactory;
import uyun.hawk.discovery.common.util.ErrorUtil;
import uyun.hawk.discovery.common.util.SystemProperties;

public class MakeEnglishProperties { 
    /**
     * Matches the category attribute of a ci-type element, and each constant carries a display
     * label.
     */
    public static enum CITypeCategory {
        DEVICE("设备"),
        NON_DEVICE("非设备");
        private String label;

        CITypeCategory(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Matching ignores case because the input is upper-cased first, so "device" gives DEVICE,
         * while null or an unknown name gives null.
         */
        public static CITypeCategory getByCode(String code) {
            if (code == null) {
                return null;
            } else {
                code = code.toUpperCase();
            }
            for (CITypeCategory category : CITypeCategory.values()) {
                if (category.name().equals(code)) {
                    return category;
                }
            }
            return null;
        }
    }
    /**
     * Keyed by script path with the working directory prefix removed, so each key keeps its
     * leading separator, as in "/scripts/a.groovy". The value holds the key=value pairs from that
     * script's Action block.
     */
    private static Map<String, Properties> groovymap = new HashMap<>();
    
    public static void main(String[] args) throws Exception {
    	
    	// Each factory's metadata is stored under its code, and a later factory with the same code
    	// replaces an earlier one.
    	ServiceLoader<SessionFactory> sessionFactories = ServiceLoader.load(SessionFactory.class);
    	Map<String,ProtocolMetadata> metadataMap = new HashMap<>();
    	
    	for(SessionFactory factory:sessionFactories){
    		ProtocolMetadata metadata = factory.getMetadata();
    		metadataMap.put(metadata.getCode(), metadata);
    	}
    	
    	
    	// The working directory is the root for the script scan, the used scripts, the model XML
    	// and the output tree.
    	File scriptFile = new File(System.getProperty("user.dir"));
    	getAllGroovy(scriptFile);
    	
    	for(String key :groovymap.keySet()){
    		
    		// This is null when the script's action.protocols value matches no loaded protocol,
    		// and no English copy is then written.
    		String paramStr = getParamsStr(key, metadataMap);
    		if(paramStr == null){
    			continue;
    		}

    		// The key starts with a separator, so plain concatenation rebuilds the absolute path.
    		String groovyStr = readText(System.getProperty("user.dir") + key);
    		// The list can repeat a code, and each repeat adds its own Model block.
    		List<String> ciList = groovyCIs(groovyStr);
    		
    		for(String code:ciList){
    			String str = getCIModelStr(code);
    			if(str == null){
    				continue;
    			}
    			paramStr = paramStr +"\r\n"+ getCIModelStr(code);
    		}
    		
    		
    		
    		String actionInfo = groovyStr.substring(0,groovyStr.indexOf("*/", groovyStr.indexOf("/*!Action"))+2);
    		
    		String newScript = actionInfo+"\r\n"+paramStr;
    		
    		writerTxt(System.getProperty("user.dir")+"/lauguage/en/"+key, newScript);
    		
    	}

	}
    
    
	private static String getCIModelStr(String code) throws Exception {
		CIType citype = loadCIType(code);
		if(citype == null || citype.cmdbCode == null){
			return null;
		}
		StringBuffer params = new StringBuffer("/*!Model");
		params.append("\r\n").append(citype.cmdbCode).append(":").append(citype.getName());
		params.append("\r\n").append("properties:");
		for(CITypeProperty property:citype.getProperties()){
			if(property.cmdbCode == null){
				continue;
			}
			params.append("\r\n").append(property.cmdbCode).append(":").append(property.name).append(",").append(property.type).append(",").append(property.mappingCode).append(",").append(property.unit);
		}
		params.append("\r\n").append("*/");
		return params.toString();
	}


	/**
	 * The whole action.protocols value must equal a protocol code, and otherwise null is returned.
	 * Each field becomes a line indented by one space: code:code,type,default,nullable. Fields of
	 * type "enum" are cast to ProtocolFieldMetadataEnum and get their values added in
	 * Arrays.toString form, such as ",[a, b]".
	 */
	private static String getParamsStr(String key,Map<String, ProtocolMetadata> metadataMap) {
		String protocol = groovymap.get(key).getProperty("action.protocols");
		if(metadataMap.get(protocol) != null){
    			StringBuffer params = new StringBuffer("/*!Params");
    			for(ProtocolFieldMetadata field:metadataMap.get(protocol).getFields() ){
    				params.append("\r\n ").append(field.getCode()).append(":").append(field.getCode())
    				.append(",").append(field.getType())
    				.append(",").append(field.getDefaultValue())
    				.append(",").append(field.isNullable());
    				
    				if(field.getType().equals("enum")){
    					ProtocolFieldMetadataEnum enumfield = (ProtocolFieldMetadataEnum) field;
    					params.append(",").append(Arrays.toString(enumfield.getValues()));
    				}
    			}
    			params.append("\r\n").append("*/");
    			return params.toString();
    		}
    		return null;
	}


	private static void getAllGroovy(File scriptFile) throws IOException {
		
		for(File file:scriptFile.listFiles()){
        	if(file.isDirectory()){
        		getAllGroovy(file);
        	}else{
        		if(file.getName().endsWith(".groovy")){
        			String groovyStr = readTxt(file);
        			if(groovyStr.indexOf("/*!Action") == -1){
        				continue;
        			}
        			if(groovyStr.indexOf("discovery.output") == -1){
        				continue;
        			}
        			String actionInfo = groovyStr.substring(groovyStr.indexOf("/*!Action"),groovyStr.indexOf("*/", groovyStr.indexOf("/*!Action")));
        			actionInfo = actionInfo.replace("/*!Action", "");
        			Properties props = new Properties();
        			try (StringReader in = new StringReader(actionInfo)) {
        				props.load(in);
        			}
        			// Replacing the working directory text turns the absolute path into the
        			// relative key that main later appends back onto it.
        			groovymap.put(file.getAbsolutePath().replace(System.getProperty("user.dir"), ""), props);
        		}
        	}
        }
	}


	/**
	 * Finds $ci.create calls in the script and in every used script, then picks the model argument
	 * by splitting on commas. With more than two pieces the second is taken, so $ci.create(id,
	 * "Host", n) gives Host, and otherwise the first is taken, so $ci.create("Host", n) gives
	 * Host. Only quoted literals are kept and their quotes are stripped. A comma inside an
	 * argument shifts the pieces.
	 */
	private static List<String> groovyCIs(String groovyStr) {
		List<String> ciString = new ArrayList<String>();
		
		getNext(groovyStr, "$ci.create(", ");", ciString);
		
		List<String> useList = new ArrayList<>();
		
		getAllUse(groovyStr, useList);
		
		
		for(String useStr:useList){
			
			// getNext drops the "\");" postfix, so removing the prefix from $script.use("lib/net
			// leaves lib/net, which resolves to lib/net.groovy under the working directory.
			String useGroovy = readText(System.getProperty("user.dir")+"/"+useStr.replace("$script.use(\"", "")+".groovy");
			
			getNext(useGroovy, "$ci.create(", ");", ciString);
			
		}
		
		List<String> ciResult = new ArrayList<>();
		
		for(String createStr:ciString){
			// Each entry runs from "$ci.create(" up to just before ");", so removing the prefix
			// leaves only the argument text.
			createStr = createStr.replace("$ci.create(", "");
			String[] strs = createStr.split(",");
			String model = "";
			if(strs.length>2){
				model = strs[1].trim();
			}else{
				model = strs[0].trim();
			}
			
			if(!model.contains("\"") && !model.contains("'")){
				continue;
			}
			
			ciResult.add(model.replace("\"", "").replace("'", "").trim());
		}
		
		return ciResult;
		
	}


	/**
	 * Collects the uses in groovyStr, then recurses into each used script to collect its own.
	 */
	private static void getAllUse(String groovyStr, List<String> useList) {
		
		List<String> childUse = new ArrayList<String>();
		
		getNext(groovyStr, "$script.use(\"", "\");", childUse);
		
		// Direct uses are added before any recursion, so all of one level's uses come before those
		// found deeper, and a script used twice appears twice.
		useList.addAll(childUse);
		
		for(String childUseStr:childUse){
			String childGroovyStr = readText(System.getProperty("user.dir")+"/"+childUseStr.replace("$script.use(\"", "")+".groovy");
			getAllUse(childGroovyStr, useList);
		}
		
	}


	/**
	 * Appends each substring that starts at prefix and stops just before the next postfix. The
	 * prefix is kept and the postfix is dropped.
	 */
	private static void getNext(String groovyStr, String prefix,String postfix,List<String> list) {
		// The first postfix is searched for from the first prefix, so a postfix before it is
		// ignored.
		int fromIndex = 0;
		int preIndex = groovyStr.indexOf(prefix, fromIndex);
		int posIndex = groovyStr.indexOf(postfix, preIndex);
		while(preIndex != -1 && posIndex != -1){
			list.add(groovyStr.substring(preIndex, posIndex));
			// The search for the next match starts at the previous postfix. When no prefix remains,
			// preIndex is -1 and indexOf with a negative start searches from 0, but the loop still
			// ends because preIndex is -1.
			preIndex = groovyStr.indexOf(prefix, posIndex);
			posIndex = groovyStr.indexOf(postfix, preIndex);
		}
	}


	/**
	 * Decodes the file as UTF-8 and rejoins lines with "\r\n", adding one after the last line as
	 * well. On a missing or unreadable file the stack trace is printed and the text read so far is
	 * returned, which is empty for a missing file.
	 */
	public static String readTxt(File filePath) {
        BufferedReader reader = null;
        StringBuffer res = new StringBuffer();
        try {
        	
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"));
            String str = null;
            while ((str = reader.readLine()) != null) {
                res.append(str).append("\r\n");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return res.toString();
    }
	
	public static String readText(String filePath){
		return readTxt(new File(filePath));
	}
	
	
	

	
	/**
	 * Public entry that turns the path string into a File for the private overload.
	 */
	public static void writerTxt(String filePath,String content){
		writerTxt(new File(filePath),content);
	}
	

	/**
	 * Overwrites the file, creating parent directories as needed. A write failure ends the run.
	 */
	private static void writerTxt(File filePath,String content){
		BufferedWriter fw = null;
		try {
			if(!filePath.getParentFile().exists()){
				filePath.getParentFile().mkdirs();
			}
			if(!filePath.exists()){
				filePath.createNewFile();
			}
			// The false flag truncates the file and does not append to it.
			fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath,false), "UTF-8"));
			fw.write(content);
			fw.flush();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if(fw != null){
				try {
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	 private static final String ELEMENT_CI_TYPE_DEF = "ci-type-define";
	 private static final String ELEMENT_CI_TYPE = "ci-type";
	 
	    public static CIType loadCIType(String code) throws Exception{
	        File file = getModelConfigFile();

	        Document document = getDocument(file);
	        Element root = document.getRootElement();

	        String path = String.format("/ci-model/%s/%s[@code=\"%s\"]", ELEMENT_CI_TYPE_DEF, ELEMENT_CI_TYPE, code);
	        Element el = (Element) root.selectSingleNode(path);
	        if (el == null) {
	            path = String.format("/ci-model/%s/%s[@code=\"%s\"]", "embedded-ci-type", ELEMENT_CI_TYPE, code);
	            el = (Element) root.selectSingleNode(path);
	        }
	        return el == null ? null : parseCITypeElement(el);
	    }
	    
	    private static File getModelConfigFile() {
	    	String systemPropKey = "ci-model-define-file";
	    	// The path comes back from the ci-model-define-file system property after
	    	// SystemProperties.setIfNotExists has been given conf/ci-model-define.xml under the
	    	// working directory as the default.
	    	SystemProperties.setIfNotExists(systemPropKey, System.getProperty("user.dir")+"/conf/ci-model-define.xml");
	        return new File(System.getProperty(systemPropKey));
	    }
	    
	    /**
	     * A missing file raises an Exception naming its absolute path, and a parse failure is
	     * wrapped by ErrorUtil together with its cause.
	     */
	    private static Document getDocument(File configFile) throws Exception{
	        if (!configFile.exists()) {
	            throw new Exception("指定的配置文件" + configFile.getAbsolutePath() + "不存在。");
	        }
	        SAXReader saxReader = new SAXReader();
	        Document document;
	        try {
	            document = saxReader.read(configFile);
	        } catch (DocumentException e) {
	            throw (Exception) ErrorUtil.createError(Exception.class, "解析配置项类型定义文件失败。", e);
	        }
	        return document;
	    }
	    
	    /**
	     * The code and name attributes are required, and when one is missing an Exception carries
	     * the element's XML. The parent, category and cmdbCode attributes may be absent. An
	     * unknown or missing category leaves category null, so isRootType is false.
	     */
	    private static CIType parseCITypeElement(Element el) throws Exception{
	        String code = el.attributeValue("code");
	        if (code == null) {
	            throw new Exception("解析配置项类型定义文件时出错，缺少 code 属性。\n"+ el.asXML());
	        }
	        String parentCode = el.attributeValue("parent");
	        String name = el.attributeValue("name");
	        if (name == null) {
	            throw new Exception("解析配置项类型定义文件时出错，缺少 name 属性。\n" + el.asXML());
	        }
	        CITypeCategory category = CITypeCategory.getByCode(el.attributeValue("category"));
	        
	        String cmdbCode = el.attributeValue("cmdbCode");
	        
	        CIType type = new CIType(code, parentCode, name, cmdbCode, category);

	        List<?> properties = el.elements("property");
	        if (properties != null) {
	            parseCITypeProperties(type, properties);
	        }
	        return type;
	    }
	    /**
	     * Properties without a code or name are skipped. The LinkedHashMap keeps document order,
	     * and for a repeated code the later element replaces the earlier one but stays at the
	     * first one's position.
	     */
	    private static void parseCITypeProperties(CIType type, List<?> properties) {
	        Map<String, CITypeProperty> propMap = new LinkedHashMap<String, CITypeProperty>();
	        for (Iterator<?> it = properties.iterator(); it.hasNext();) {
	            Element el = (Element) it.next();
	            String code = el.attributeValue("code");
	            String name = el.attributeValue("name");
	            String valType = el.attributeValue("type");
	            String unit = el.attributeValue("unit");
	            String mappingCode = el.attributeValue("mappingCode");
	            String cmdbCode = el.attributeValue("cmdbCode");
	            if (code == null || name == null) {
	                continue;
	            }
	            CITypeProperty prop = new CITypeProperty(code, name, mappingCode, valType, cmdbCode);
	            prop.unit = unit;
	            propMap.put(code, prop);
	        }
	        type.setProperties(propMap.values());
	    }

    public static class CIType {
        private String code;
        private String parentCode;
        private String name;
        private String cmdbCode;
        private CITypeCategory category;
        /**
         * Properties are compared only by code, so adding one whose code is already present leaves
         * the existing entry in place.
         */
        private Set<CITypeProperty> properties = new LinkedHashSet<CITypeProperty>();
        
        private boolean embedded;//是否为嵌入式类型
        
        public CIType(String code, String name,String cmdbCode,CITypeCategory category) {
            this(code, null, name,cmdbCode, category);
        }

        public CIType(String code, String parentCode, String name,String cmdbCode, CITypeCategory category) {
            this.code = code;
            this.parentCode = parentCode;
            this.name = name;
            this.category = category;
            this.cmdbCode = cmdbCode;
        }

        /**
         * A type counts as a root type exactly when it has any category.
         */
        public boolean isRootType() {
            if (category != null) {
                return true;
            }
            return false;
        }

        public boolean isDeviceType() {
            if (category == CITypeCategory.DEVICE) {
                return true;
            }
            return false;
        }

        public String getCode() {
            return code;
        }

        public String getParentCode() {
            return parentCode;
        }

        public String getName() {
            return name;
        }

        public CITypeCategory getCategory() {
            return category;
        }

        public void setProperty(String code, String name) {
            properties.add(new CITypeProperty(code, name));
        }

        public String getPropertyName(String code) {
            CITypeProperty props = getPropertyByCode(code);
            return props == null ? null : props.name;
        }

        public Set<CITypeProperty> getProperties() {
            return properties;
        }

        /**
         * Compares codes ignoring case and returns the first match in insertion order, or null.
         */
        public CITypeProperty getPropertyByCode(String code) {
            for (CITypeProperty prop : properties) {
                if (prop.code.equalsIgnoreCase(code)) {
                    return prop;
                }
            }
            return null;
        }

        /**
         * Copies into a new set, replacing all earlier properties and dropping repeated codes.
         */
        public void setProperties(Collection<CITypeProperty> properties) {
            this.properties = new LinkedHashSet<CITypeProperty>(properties);
        }

        public void setEmbedded(boolean embedded) {
            this.embedded = embedded;
        }

        public boolean isEmbedded() {
            return embedded;
        }

        @Override
        public String toString() {
            return this.code + " " + this.name;
        }

        public String getCmdbCode() {
            return cmdbCode;
        }

        public void setCmdbCode(String cmdbCode) {
            this.cmdbCode = cmdbCode;
        }
    }

    /**
     * Identity rests only on code, and hashCode and equals agree on it, which the property set in
     * CIType depends on.
     */
    public static class CITypeProperty {
        public String name;
        public String code;
        public String type;
        public String mappingCode;
        public String unit;
        public String cmdbCode;

        public CITypeProperty(String code, String name) {
            this.name = name;
            this.code = code;
        }

        public CITypeProperty(String code, String name, String mappingCode) {
            this.code = code;
            this.name = name;
            this.mappingCode = mappingCode;
        }
        public CITypeProperty(String code, String name, String mappingCode, String type,String cmdbCode) {
            this.code = code;
            this.name = name;
            this.mappingCode = mappingCode;
            this.type = type;
            this.cmdbCode = cmdbCode;
        }
        @Override
        public int hashCode() {
            return Objects.hash(code);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null || !(obj instanceof CITypeProperty))
                return false;
            return Objects.equals(code, ((CITypeProperty) obj).code);
        }
    }
}
