<?xml version="1.0" encoding="UTF-8"?>
<!-- Shows a message (MsgList) as an HTML page: per Msg its type, header attributes and body text. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" omit-xml-declaration="yes" indent="yes"/>
	<xsl:template match="/MsgList">
		<html>
			<head><title><xsl:value-of select="Msg[1]/Header/Subject"/></title></head>
			<body>
				<xsl:for-each select="Msg">
					<h1><xsl:value-of select="@Type"/>: <xsl:value-of select="Header/Subject"/></h1>
					<table>
						<xsl:for-each select="Header/*[@*]">
							<tr>
								<th><xsl:value-of select="name()"/></th>
								<td><xsl:for-each select="@*"><xsl:value-of select="name()"/>=<xsl:value-of select="."/><xsl:text> </xsl:text></xsl:for-each></td>
							</tr>
						</xsl:for-each>
					</table>
					<pre><xsl:value-of select="Body"/></pre>
				</xsl:for-each>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
