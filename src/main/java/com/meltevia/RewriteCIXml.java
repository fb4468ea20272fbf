/*
 * Rewrites conf/ci-model-define.xml under the working directory in place. Every ci-type in the
 * embedded-ci-type and ci-type-define sections, and each of its property elements, gets a cmdbCode
 * attribute equal to its code with a leading "Y_" removed, in any case. The document is then saved
 * pretty-printed or compact, depending on the definition element. MakeEnglishProperties reads
 * these cmdbCode attributes when it builds Model blocks.
 */
package com.meltevia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class RewriteCIXml {
	private static final String XML_PATH = System.getProperty("user.dir") + "/conf/ci-model-define.xml";
	private static final String ELEMENT_EMBEDDED_CI_TYPE = "embedded-ci-type";// 嵌入式类型
	private static final String ELEMENT_CI_TYPE_DEF = "ci-type-define";// 独立类型
	private static final String ELEMENT_CI_TYPE = "ci-type";// 基础类型
	private static final String ELEMENT_PROPERTY = "property";// 属性
	private static final String ELEMENT_DEFINE = "definition";// 元素定义

	public static void main(String[] args) {

		Document document = getDocument(new File(XML_PATH));
		// Both sections are needed under the root element, because element returns null when one
		// is absent.
		Element embeddedElement = document.getRootElement().element(ELEMENT_EMBEDDED_CI_TYPE);
		Element ciTypeElement = document.getRootElement().element(ELEMENT_CI_TYPE_DEF);
		setCmdbCode(embeddedElement);
		setCmdbCode(ciTypeElement);
		writeDocument(document, new File(XML_PATH));
	}

	private static void setCmdbCode(Element element) {
		List<Element> els = element.elements(ELEMENT_CI_TYPE);
		for(Element e:els){
			String code = e.attributeValue("code");
			// The check ignores case but cuts two characters, so "y_Host" and "Y_Host" both give
			// "Host", while "Host" stays as it is.
			if(code != null && code.toUpperCase().startsWith("Y_")){
				code = code.substring(2, code.length()); 
			}
			e.addAttribute("cmdbCode", code);
			
			List<Element> pEls = e.elements(ELEMENT_PROPERTY);
			for(Element pEl : pEls){
				String pCode = pEl.attributeValue("code");
				if(pCode != null && pCode.toUpperCase().startsWith("Y_")){
					pCode = pCode.substring(2, pCode.length()); 
				}
				pEl.addAttribute("cmdbCode", pCode);
			}
			
		}
	}
	
    private static Document getDocument(File configFile) {
        if (!configFile.exists()) {
            throw new IllegalArgumentException("指定的配置文件" + configFile.getAbsolutePath() + "不存在。");
        }
        SAXReader saxReader = new SAXReader();
        Document document;
        try {
            document = saxReader.read(configFile);
        } catch (DocumentException e) {
            throw new RuntimeException("解析配置项类型定义文件失败。", e);
        }
        return document;
    }

    
	private static void writeDocument(Document document, File documentFile) {
		XMLWriter writer = null;
        // A definition element must exist under the root. A missing formatType or "pretty" in any
        // case gives pretty printing, and any other value gives compact output.
        String formatType = document.getRootElement().element(ELEMENT_DEFINE).attributeValue("formatType");
		try {
			OutputFormat format = null;
            if (formatType == null || "pretty".equalsIgnoreCase(formatType)) {
                format = OutputFormat.createPrettyPrint();
            } else {
                format = OutputFormat.createCompactFormat();// 压缩过的格式
            }
			// Opening the stream truncates the source file first, so a write failure, which ends
			// the run, can leave it empty or partial.
			writer = new XMLWriter(new FileOutputStream(documentFile), format);
			writer.write(document);
		} catch (Exception e) {
			throw new RuntimeException("保存配置项类型定义文件失败。", e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}

}
