/*
 * Runs MakeEnglishProperties in a child JVM on a server tree and checks that it writes header-only
 * copies of each script under lauguage/en.
 */
package com.meltevia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MakeEnglishPropertiesTest {

	@Test
	void writesEnglishHeadersUnderLauguageEn(@TempDir Path dir) throws Exception {
		String licence = Tools.crlf("/* Licence */");
		Tools.write(Tools.serverTree(dir).resolve("b.groovy"), licence + Tools.ACTION + "discovery.output(x);\r\n");
		Tools.run(dir, 0, "com.meltevia.MakeEnglishProperties");

		// Labels here equal the field codes, not the labels from the ssh metadata.
		String params = Tools.crlf("/*!Params", " port:port,int,22,false", " username:username,string,null,false",
				" authType:authType,enum,password,false,[password, publickey]", "*/");
		assertEquals(Tools.ACTION + params + Tools.MODELS.trim(),
				Files.readString(dir.resolve("lauguage/en/actions/server.groovy")));
		assertEquals(licence + Tools.ACTION + params.trim(), Files.readString(dir.resolve("lauguage/en/b.groovy")));
	}
}
