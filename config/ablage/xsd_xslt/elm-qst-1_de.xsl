<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:fo="http://www.w3.org/1999/XSL/Format" xmlns:e="http://www.example.org/xmlns/elm/1">
	<xsl:param name="dateOfReceipt"/>
	<xsl:variable name="title">Quellensteuer-Abrechnung</xsl:variable>
	<xsl:template match="/e:TaxDeclaration">
		<fo:root font-family="Liberation Sans" font-size="11pt">
			<fo:layout-master-set>
				<fo:simple-page-master master-name="A4" page-height="297mm" page-width="210mm" margin="20mm">
					<fo:region-body/>
				</fo:simple-page-master>
			</fo:layout-master-set>
			<fo:page-sequence master-reference="A4">
				<fo:flow flow-name="xsl-region-body">
					<fo:block font-size="14pt" font-weight="bold" space-after="6mm"><xsl:value-of select="$title"/></fo:block>
					<fo:block>Arbeitgeber: <xsl:value-of select="e:InstitutionName"/> (<xsl:value-of select="e:UID-BFS"/>)</fo:block>
					<fo:block>Kanton: <xsl:value-of select="e:CantonID"/></fo:block>
					<fo:block>Deklaration: <xsl:value-of select="e:DeclarationID"/> vom <xsl:value-of select="e:TransmissionDate"/></fo:block>
					<fo:block space-after="6mm">Empfangen am: <xsl:value-of select="$dateOfReceipt"/></fo:block>
					<xsl:for-each select="e:Employee">
						<fo:block><xsl:value-of select="e:Name"/>: Lohn <xsl:value-of select="e:Income"/>, Steuer <xsl:value-of select="e:Tax"/></fo:block>
					</xsl:for-each>
				</fo:flow>
			</fo:page-sequence>
		</fo:root>
	</xsl:template>
</xsl:stylesheet>
