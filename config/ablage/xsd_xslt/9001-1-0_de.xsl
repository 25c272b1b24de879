<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:fo="http://www.w3.org/1999/XSL/Format" xmlns:d="http://www.example.org/xmlns/demo-9001/1">
	<xsl:param name="dateOfReceipt"/>
	<xsl:template match="/d:message">
		<fo:root font-family="Liberation Sans" font-size="11pt">
			<fo:layout-master-set>
				<fo:simple-page-master master-name="A4" page-height="297mm" page-width="210mm" margin="20mm">
					<fo:region-body/>
				</fo:simple-page-master>
			</fo:layout-master-set>
			<fo:page-sequence master-reference="A4">
				<fo:flow flow-name="xsl-region-body">
					<fo:block font-size="14pt" font-weight="bold" space-after="6mm">Demo-Meldung <xsl:value-of select="d:header/d:subject"/></fo:block>
					<fo:block>Absender: <xsl:value-of select="d:header/d:senderId"/></fo:block>
					<fo:block>Empfänger: <xsl:value-of select="d:header/d:recipientId"/></fo:block>
					<fo:block>Meldungs-ID: <xsl:value-of select="d:header/d:messageId"/></fo:block>
					<fo:block>Datum: <xsl:value-of select="d:header/d:messageDate"/></fo:block>
					<fo:block space-after="6mm">Empfangen am: <xsl:value-of select="$dateOfReceipt"/></fo:block>
					<xsl:for-each select="d:content/d:text">
						<fo:block space-after="3mm"><xsl:value-of select="."/></fo:block>
					</xsl:for-each>
				</fo:flow>
			</fo:page-sequence>
		</fo:root>
	</xsl:template>
</xsl:stylesheet>
