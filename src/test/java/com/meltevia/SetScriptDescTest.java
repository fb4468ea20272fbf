/*
 * Runs SetScriptDesc in a child JVM on script trees and checks the header blocks it writes after
 * each Action block. These are a Params block built from the ssh protocol metadata, then one Model
 * block for each CI type created literally in the script or in scripts it pulls in through
 * $script.use. Reruns must not duplicate blocks. A missing or unparsable model file must end the
 * run with exit code 1.
 */
package com.meltevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SetScriptDescTest {

	/**
	 * Each field line is code:label,type,default,nullable, with enum values appended in brackets;
	 * a null default is written as null.
	 */
	private static final String PARAMS = Tools.crlf("/*!Params", " port:Port,int,22,false",
			" username:User name,string,null,false",
			" authType:Authentication,enum,password,false,[password, publickey]", "*/");

	@Test
	void writesParamsAndModelBlocksInPlace(@TempDir Path dir) throws Exception {
		Tools.run(Tools.serverTree(dir), 0, "com.meltevia.SetScriptDesc");

		// The NetworkCard block comes from lib/nic, reached only through $script.use; a blank line
		// parts the headers from the body.
		assertEquals(Tools.ACTION + PARAMS + Tools.MODELS + Tools.crlf("", "$script.use(\"lib/nic\");",
				"def server = $ci.create(\"Y_Server\", ip);", "discovery.output(server);"),
				Files.readString(dir.resolve("actions/server.groovy")));
	}

	@Test
	void secondRunKeepsOneParamsBlockWhenThereIsNoModel(@TempDir Path dir) throws Exception {
		Path script = Tools.tree(dir).resolve("a.groovy");
		// "Unknown" is not in the model, so no Model block is written.
		Tools.write(script, Tools.ACTION + "discovery.output($ci.create(\"Unknown\", id));\r\n");

		Tools.run(dir, 0, "com.meltevia.SetScriptDesc");
		// The second run must replace the Params block the first one wrote, not add another.
		Tools.run(dir, 0, "com.meltevia.SetScriptDesc");

		String text = Files.readString(script);
		assertTrue(text.startsWith(Tools.ACTION + PARAMS), text);
		// The body is left intact after the single Params block, with these exact line breaks
		// between them.
		assertEquals("\r\n\r\ndiscovery.output($ci.create(\"Unknown\", id));\r\n",
				text.substring((Tools.ACTION + PARAMS).length()));
	}

	@Test
	void keepsTheActionBlockAfterACommentBeforeIt(@TempDir Path dir) throws Exception {
		// A licence comment ahead of the Action block must stay in front of it.
		String header = Tools.crlf("/* Licence */") + Tools.ACTION;
		Tools.write(Tools.tree(dir).resolve("a.groovy"), header + "discovery.output(x);\r\n");
		// Existing empty blocks are replaced, and the Model block dropped because nothing is
		// created.
		Tools.write(dir.resolve("b.groovy"), header + Tools.crlf("/*!Params", "*/", "/*!Model", "*/", "discovery.output(x);"));

		Tools.run(dir, 0, "com.meltevia.SetScriptDesc");

		String expected = header + PARAMS + Tools.crlf("", "discovery.output(x);");
		assertEquals(expected, Files.readString(dir.resolve("a.groovy")));
		assertEquals(expected, Files.readString(dir.resolve("b.groovy")));
	}

	@Test
	void followsNestedUsesAndSkipsVariableModels(@TempDir Path dir) throws Exception {
		// Rewrites the model first so it carries the cmdbCodes that Model blocks are named by.
		Tools.run(Tools.tree(dir), 0, "com.meltevia.RewriteCIXml");
		// Y_Server is passed here as a variable, not a quoted code, so it yields no Model block.
		Tools.write(dir.resolve("a.groovy"), Tools.ACTION + Tools.crlf("$script.use(\"lib/outer\");",
				"$ci.create(parent, Y_Server, id);", "discovery.output(x);"));
		Tools.write(dir.resolve("lib/outer.groovy"), "$script.use(\"lib/inner\");\r\n");
		// Reachable only through lib/outer, so uses must be followed two levels deep.
		Tools.write(dir.resolve("lib/inner.groovy"), "$ci.create(\"y_NetworkCard\", mac);\r\n");

		Tools.run(dir, 0, "com.meltevia.SetScriptDesc");

		String text = Files.readString(dir.resolve("a.groovy"));
		assertTrue(text.startsWith(Tools.ACTION + PARAMS + Tools.crlf("/*!Model", "NetworkCard:Network card")), text);
		// Exactly one Model block: the NetworkCard one.
		assertEquals(1, text.split("/\\*!Model", -1).length - 1, text);
	}

	@Test
	void failsOnAMissingOrBrokenModelFile(@TempDir Path dir) throws Exception {
		Tools.write(dir.resolve("a.groovy"), Tools.ACTION + "discovery.output($ci.create(\"Y_Server\", id));\r\n");
		Tools.write(dir.resolve("broken.xml"), "<ci-model>");

		// The ci-model-define-file property selects the model file, resolved against the working
		// directory.
		String missing = Tools.run(dir, 1, "-Dci-model-define-file=missing.xml", "com.meltevia.SetScriptDesc");
		String broken = Tools.run(dir, 1, "-Dci-model-define-file=broken.xml", "com.meltevia.SetScriptDesc");

		// The message must carry the resolved path of the missing file.
		assertTrue(missing.contains(dir.resolve("missing.xml") + "不存在"), missing);
		assertTrue(broken.contains("解析配置项类型定义文件失败") && broken.contains("DocumentException"), broken);
	}
}
