/*
 * Rewrites the header of Groovy action scripts found under the working directory so that each
 * carries a Params block built from its protocol's field metadata and a Model block for each CI
 * type it creates. getAllGroovy must run first: it fills the shared groovymap with each script's
 * action properties, and main then walks that map. For each script, getParamsStr looks up the
 * protocol metadata loaded from SessionFactory service providers. groovyCIs collects the quoted CI
 * codes passed to $ci.create, both in the script and in the scripts it pulls in through
 * $script.use. loadCIType resolves each code against the XML model definition file, and main
 * writes back the Action block, the new blocks and the body that getScriptInfo cuts out.
 */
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

public class SetScriptDesc {

	/**
	 * Keys are each script's absolute path with the working directory removed, so each key starts
	 * with a separator; values are the key=value pairs of its Action block.
	 */
	private static Map<String, Properties> groovymap = new HashMap<String, Properties>();

	public static void main(String[] args) throws Exception {
		
		ServiceLoader<SessionFactory> sessionFactories = ServiceLoader.load(SessionFactory.class);

		// Keyed by protocol code; if two factories report the same code, the one loaded later
		// replaces the earlier.
		Map<String, ProtocolMetadata> metadataMap = new HashMap<String, ProtocolMetadata>();
		for(SessionFactory factory : sessionFactories){
			ProtocolMetadata metadata = factory.getMetadata();
			metadataMap.put(metadata.getCode(), metadata);
		}
		
		File scriptFile = new File(System.getProperty("user.dir"));
		getAllGroovy(scriptFile);
		for(String key : groovymap.keySet()){
			// Returns null when the action's protocol has no registered metadata; the script is
			// then left as it is.
			String paramStr = getParamsStr(key, metadataMap);
			if(paramStr == null)
				continue;
			// The key already begins with a separator, so plain concatenation rebuilds the
			// absolute path.
			String groovyStr = readText(System.getProperty("user.dir")+key);
			List<String> ciList = groovyCIs(groovyStr);
			for(String code : ciList){
				String str = getCIModelStr(code);
				if(str == null)
					continue;
				// Each resolvable code adds one Model block after the Params block; a type created
				// twice gets two identical blocks.
				paramStr += "\r\n" + getCIModelStr(code);
			}
			String actionInfo = groovyStr.substring(0, groovyStr.indexOf("*/", groovyStr.indexOf("/*!Action"))+2);
			String scriptInfo = getScriptInfo(groovyStr);
			String newScript = actionInfo+"\r\n"+paramStr+"\r\n"+scriptInfo;
			writerTxt(System.getProperty("user.dir")+key, newScript);
		}
		
	}
	
	private static String getScriptInfo(String groovyStr){
		if(groovyStr.indexOf("/*!Model") == -1 && groovyStr.indexOf("/*!Params") == -1){
			return groovyStr.substring(groovyStr.indexOf("*/", groovyStr.indexOf("/*!Action"))+2, groovyStr.length());
		}
		int start = groovyStr.indexOf("/*!Model");
		if(start == -1){
			return groovyStr.substring(groovyStr.indexOf("*/", groovyStr.indexOf("/*!Params"))+2, groovyStr.length());
		}
		int end = groovyStr.indexOf("*/", start);
		int preEnd = 0;
		while(start != -1 && end != -1 && start < end){
			preEnd = end;
			start = groovyStr.indexOf("/*!Model", end);
			end = groovyStr.indexOf("*/", start);
		}
		return groovyStr.substring(preEnd+2, groovyStr.length());
	}
	
	private static String getCIModelStr(String code) throws Exception{
		CIType citype = loadCIType(code);
		if(citype == null || citype.cmdbCode == null)
			return null;
		StringBuffer params = new StringBuffer("/*!Model");
		params.append("\r\n"+ citype.cmdbCode +":" + citype.getName() +"");
		params.append("\r\n" + "properties:");
		Set<CITypeProperty> properties = citype.getProperties();
		for(CITypeProperty prop : properties){
			if(prop.cmdbCode == null)
				continue;
			params.append("\r\n"+ prop.cmdbCode)
			.append(":")
			.append(prop.name)
			.append(",").append(prop.type)
			.append(",").append(prop.mappingCode)
			.append(",").append(prop.unit);
		}
		params.append("\r\n" + "*/");
		return params.toString();
	}
	
	/**
	 * Returns null when action.protocols names no loaded protocol. Each field line starts with
	 * CRLF and a space and reads code:label,type,default,nullable. Fields whose type is "enum"
	 * also get their values in Arrays.toString form, such as ",[a, b]".
	 */
	private static String getParamsStr(String key, Map<String, ProtocolMetadata> metadataMap){
		Properties pro = groovymap.get(key);
		String protocol = pro.getProperty("action.protocols");
		if(metadataMap.get(protocol) != null){
			StringBuffer params = new StringBuffer("/*!Params");
			for(ProtocolFieldMetadata field : metadataMap.get(protocol).getFields()){
				params.append("\r\n ")
				.append(field.getCode())
				.append(":")
				.append(field.getLabel())
				.append(",").append(field.getType())
				.append(",").append(field.getDefaultValue())
				.append(",").append(field.isNullable());
				if(field.getType().equals("enum")){
					ProtocolFieldMetadataEnum enumfield = (ProtocolFieldMetadataEnum) field;
					params.append(",").append(Arrays.toString(enumfield.getValues()));
				}
			}
			params.append("\r\n" + "*/");
			return params.toString();
		}
		return null;
	}
	
	private static void getAllGroovy(File scriptFile) throws IOException{
		File[] files = scriptFile.listFiles();
		
		for(File file : files){
			if(file.isDirectory()){
				getAllGroovy(file);
			}else{
				if(file.getName().endsWith(".groovy")){
					String groovyStr = readTxt(file);
					
					if(groovyStr.indexOf("/*!Action") != -1 && groovyStr.indexOf("discovery.output") != -1){
						String actionInfo = groovyStr.substring(groovyStr.indexOf("/*!Action"), groovyStr.indexOf("*/", groovyStr.indexOf("/*!Action")));
						// With the marker removed, the remaining lines parse as ordinary key=value
						// properties.
						actionInfo = actionInfo.replace("/*!Action", "");
						
						Properties props = new Properties();
						try (StringReader in = new StringReader(actionInfo)) {
							props.load(in);
						}
						groovymap.put(file.getAbsolutePath().replace(System.getProperty("user.dir"), ""), props);
						
					}
					
				}
			}
		}
	}
	
	/**
	 * Returns the CI codes created by the script and by every script reachable through
	 * $script.use. With more than two comma-separated pieces the second is the code, otherwise the
	 * first. So "\"id\", \"Host\", x" gives Host. Unquoted arguments are skipped, since a
	 * variable's value can't be read from the text.
	 */
	private static List<String> groovyCIs(String groovyStr){
		List<String> ciString = new ArrayList<String>();
		getNext(groovyStr, "$ci.create(", ");", ciString);
		List<String> useList = new ArrayList<String>();
		getAllUse(groovyStr, useList);
		for(String useStr : useList){
			// Removing the use prefix leaves the script name, for example common/util, which
			// resolves to common/util.groovy under the working directory.
			String useGroovy = readText(System.getProperty("user.dir")+"/" +useStr.replace("$script.use(\"", "") + ".groovy");
			getNext(useGroovy, "$ci.create(", ");", ciString);
		}
		List<String> ciResult = new ArrayList<String>();
		for(String createStr : ciString){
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
	 * Each use call found is added to useList, then the use calls of the script it names, and so
	 * on down.
	 */
	private static void getAllUse(String groovyStr, List<String> useList){
		List<String> childUse = new ArrayList<String>();
		// Each match stops before the closing quote and parenthesis, so stripping the prefix
		// leaves just the quoted name.
		getNext(groovyStr, "$script.use(\"", "\");", childUse);
		useList.addAll(childUse);
		for(String childUseStr : childUse){
			String childGroovyStr = readText(System.getProperty("user.dir")+ "/" +childUseStr.replace("$script.use(\"", "") + ".groovy");
			getAllUse(childGroovyStr, useList);
		}
	}
	
	/**
	 * Adds every substring that starts at prefix and ends just before the next postfix; the prefix
	 * is kept in each match and the postfix is not.
	 */
	private static void getNext(String groovyStr, String prefix, String postfix, List<String> list){
		int fromIndex = 0;
		
		int preIndex = groovyStr.indexOf(prefix, fromIndex);
		int posIndex = groovyStr.indexOf(postfix, preIndex);
		while(preIndex != -1 && posIndex != -1){
			list.add(groovyStr.substring(preIndex, posIndex));
			preIndex = groovyStr.indexOf(prefix, posIndex);
			// The next search starts at the postfix, so matches never overlap. Once no prefix is
			// left, preIndex is -1 and the loop ends, although indexOf treats -1 as 0.
			posIndex = groovyStr.indexOf(postfix, preIndex);
		}
	}

	/**
	 * 读取txt
	 * 
	 * @param filePath
	 * @return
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

	public static String readText(String filePath) {
		return readTxt(new File(filePath));
	}

	public static void writerTxt(String filePath, String content) {
		writerTxt(new File(filePath), content);
	}

	private static void writerTxt(File filePath, String content) {
		BufferedWriter writer = null;
		try {
			if (!filePath.exists()) {
				filePath.createNewFile();
			}
			// Opened with append off, so the file is overwritten; a failure during the write ends
			// the run.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath, false), "UTF-8"));
			writer.write(content);
			writer.flush();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Parses the model file again on each call and looks for a ci-type whose code attribute
	 * matches, first under ci-type-define and then under embedded-ci-type. It returns null when
	 * neither holds one.
	 */
	public static CIType loadCIType(String code) throws Exception{
		Element root = getDocument(getModelConfigFile()).getRootElement();
		String path = String.format("/ci-model/%s/%s[@code=\"%s\"]", ELEMENT_CI_TYPE_DEF, ELEMENT_CI_TYPE, code);
		Element el = (Element) root.selectSingleNode(path);
		if(el == null){
			path = String.format("/ci-model/%s/%s[@code=\"%s\"]", "embedded-ci-type", ELEMENT_CI_TYPE, code);
			el = (Element) root.selectSingleNode(path);
		}
		return el == null ? null : parseCITypeElement(el);
	}
	
	private static final String ELEMENT_CI_TYPE_DEF = "ci-type-define";
	private static final String ELEMENT_CI_TYPE = "ci-type";
	
	/**
	 * The property is read back after the call, so whichever value it then holds, preset or
	 * default, picks the file.
	 */
	private static File getModelConfigFile(){
		String systemPropKey = "ci-model-define-file";
		SystemProperties.setIfNotExists(systemPropKey, System.getProperty("user.dir")+"/conf/ci-model-define.xml");
		return new File(System.getProperty(systemPropKey));
	}
	
	/**
	 * A missing file fails before parsing is attempted; parse errors are rewrapped with the
	 * original DocumentException as cause.
	 */
	private static Document getDocument(File configFile) throws Exception{
		if(!configFile.exists())
			throw new Exception("指定的配置文件"+configFile.getAbsolutePath()+"不存在。");
		SAXReader saxReader = new SAXReader();
		try {
			return saxReader.read(configFile);
		} catch (DocumentException e) {
			throw (Exception) ErrorUtil.createError(Exception.class, "解析配置项类型定义文件失败。", e);
		}
		
	}
	
	/**
	 * The code and name attributes are required; a category attribute that matches no enum name
	 * leaves the category null, so isRootType returns false.
	 */
	private static CIType parseCITypeElement(Element el) throws Exception{
		String code = el.attributeValue("code");
		if(code == null)
			throw new Exception("解析配置项类型定义文件时出错，缺少 code 属性。\n" + el.asXML());
		String parentCode = el.attributeValue("parent");
		String name = el.attributeValue("name");
		if(name == null)
			throw new Exception("解析配置项类型定义文件时出错，缺少 name 属性。\n" + el.asXML());
		
		CITypeCategory category = CITypeCategory.getByCode(el.attributeValue("category"));
		String cmdbCode = el.attributeValue("cmdbCode");
		CIType type = new CIType(code, parentCode, name, cmdbCode, category);

		List<?> propertyElements = el.elements("property");
		if(propertyElements != null){
			parseCITypeProperties(type, propertyElements);
		}
		
		return type;
	}
	
	/**
	 * Properties missing code or name are skipped. A repeated code keeps its first position but
	 * takes the later element's values, because LinkedHashMap keeps insertion order on re-put.
	 */
	private static void parseCITypeProperties(CIType type, List<?> propertyElements){
		Map<String, CITypeProperty> propMap = new LinkedHashMap<String, CITypeProperty>();
		
		for(Iterator<?> it = propertyElements.iterator(); it.hasNext();){
			Element el = (Element) it.next();
			String code = el.attributeValue("code");
			String name = el.attributeValue("name");
			String valType = el.attributeValue("type");
			String unit = el.attributeValue("unit");
			String mappingCode = el.attributeValue("mappingCode");
			String cmdbCode = el.attributeValue("cmdbCode");
			if(code == null || name == null){
				continue;
			}
			CITypeProperty prop = new CITypeProperty(code, name, mappingCode, valType, cmdbCode);
			prop.unit = unit;
			propMap.put(code, prop);
		}
		
		type.setProperties(propMap.values());
	}
	
	/**
	 * The property set compares entries by code alone, so setProperty with a code already present
	 * leaves the set unchanged.
	 */
	public static class CIType {

		private String code;
		private String parentCode;
		private String name;
		private String cmdbCode;
		private CITypeCategory category;
		
		private Set<CITypeProperty> properties = new LinkedHashSet<CITypeProperty>();
		
		private boolean embedded;
		
		public CIType(String code, String name, String cmdbCode, CITypeCategory category){
			this(code, null, name, cmdbCode, category);
		}
		
		public CIType(String code, String parentCode, String name, String cmdbCode, CITypeCategory category){
			this.code = code;
			this.parentCode = parentCode;
			this.name = name;
			this.category = category;
			this.cmdbCode = cmdbCode;
		}
		
		public boolean isRootType(){
			if(this.category != null)
				return true;
			return false;
		}
		
		public boolean isDeviceType(){
			if(this.category == CITypeCategory.DEVICE)
				return true;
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
		
		public void setProperty(String code, String name){
			this.properties.add(new CITypeProperty(code, name));
		}
		
		public String getPropertyName(String code){
			CITypeProperty props = getPropertyByCode(code);
			return props == null ? null : props.name;
		}

		public Set<CITypeProperty> getProperties() {
			return properties;
		}
		
		/**
		 * Matches codes case-insensitively and returns the first hit in insertion order.
		 */
		public CITypeProperty getPropertyByCode(String code){
			for(CITypeProperty prop : properties){
				if(prop.code.equalsIgnoreCase(code))
					return prop;
			}
			return null;
		}

		/**
		 * Copies into a new set, so later changes to the caller's collection do not reach this
		 * type.
		 */
		public void setProperties(Collection<CITypeProperty> properties) {
			this.properties = new LinkedHashSet<CITypeProperty>(properties);
		}

		public void setEmbedded(boolean embedded) {
			this.embedded = embedded;
		}

		public boolean isEmbedded() {
			return this.embedded;
		}

		@Override
		public String toString(){
			return code + " " + name;
		}

		public String getCmdbCode() {
			return cmdbCode;
		}

		public void setCmdbCode(String cmdbCode) {
			this.cmdbCode = cmdbCode;
		}
		
		
		
	}
	
	public enum CITypeCategory{
		DEVICE("设备"),
		NON_DEVICE("非设备");
		
		private String label;
		
		CITypeCategory(String label){
			this.label = label;
		}
		
		public String getLabel(){
			return this.label;
		}
		
		/**
		 * Upper-cases the input before comparing, so "device" matches DEVICE; null or an unknown
		 * code gives null.
		 */
		public static CITypeCategory getByCode(String code){
			if(code == null)
				return null;
			code = code.toUpperCase();
			for(CITypeCategory category : CITypeCategory.values()){
				if(category.name().equals(code))
					return category;
			}
			return null;
		}
		
	}
	
	/**
	 * Equality and hash use only code, so two properties with the same code but different names
	 * count as one in a set.
	 */
	public static class CITypeProperty {
		public String name;
		public String code;
		public String type;
		public String mappingCode;
		public String unit;
		public String cmdbCode;

		public CITypeProperty(String code, String name) {
			super();
			this.name = name;
			this.code = code;
		}

		public CITypeProperty(String code, String name, String mappingCode) {
			this.code = code;
			this.name = name;
			this.mappingCode = mappingCode;
		}
		
		public CITypeProperty(String code, String name, String mappingCode, String type, String cmdbCode) {
			this.code = code;
			this.name = name;
			this.mappingCode = mappingCode;
			this.type = type;
			this.cmdbCode = cmdbCode;
		}
		
		@Override
		public int hashCode(){
			return Objects.hash(code);
		}
		@Override
		public boolean equals(Object obj){
			if(obj == null || ! (obj instanceof SetScriptDesc.CITypeProperty))
				return false;
			CITypeProperty another = (CITypeProperty)obj;
			return Objects.equals(this.code, another.code);
		}
	}
}
