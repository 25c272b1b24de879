<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="elm-qst-1_de.xsl"/>
	<xsl:variable name="title">Lohnausweise</xsl:variable>
</xsl:stylesheet>
