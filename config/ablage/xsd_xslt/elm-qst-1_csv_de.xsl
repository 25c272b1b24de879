<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:e="http://www.example.org/xmlns/elm/1">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:param name="dateOfReceipt"/>
	<xsl:template match="/e:TaxDeclaration">
		<xsl:text>Deklaration;Empfangen;Name;Lohn;Steuer&#10;</xsl:text>
		<xsl:for-each select="e:Employee">
			<xsl:value-of select="concat(../e:DeclarationID, ';', $dateOfReceipt, ';', e:Name, ';', e:Income, ';', e:Tax, '&#10;')"/>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
