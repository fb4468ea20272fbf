package com.meltevia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MakeEnglishPropertiesTest {

	@Test
	void writesEnglishHeadersUnderLauguageEn(@TempDir Path dir) throws Exception {
		Tools.run(Tools.serverTree(dir), 0, "com.meltevia.MakeEnglishProperties");

		assertEquals(Tools.ACTION + Tools.crlf("/*!Params", " port:port,int,22,false",
				" username:username,string,null,false",
				" authType:authType,enum,password,false,[password, publickey]", "*/") + Tools.MODELS.trim(),
				Files.readString(dir.resolve("lauguage/en/actions/server.groovy")));
	}
}
