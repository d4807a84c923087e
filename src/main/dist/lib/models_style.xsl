<?xml version="1.0" encoding="UTF-8"?>
<!-- File > View as HTML: shows a saved model as a page with its attributes and values, its
     restrictions and its coverage requirements. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>

	<xsl:template match="/">
		<html>
			<head>
				<title>Model</title>
				<style>
					body { font-family: sans-serif; }
					table { border-collapse: collapse; margin-bottom: 1em; }
					th, td { border: 1px solid #999; padding: 2px 6px; text-align: left; vertical-align: top; }
					th { background: #ddd; }
				</style>
			</head>
			<body>
				<h1>Model</h1>
				<xsl:if test="comment()">
					<p><xsl:value-of select="comment()[1]"/></p>
				</xsl:if>
				<xsl:apply-templates select="focus-model"/>
			</body>
		</html>
	</xsl:template>

	<xsl:template match="focus-model">
		<h2>Attributes</h2>
		<table>
			<tr><th>Attribute</th><th>Type</th><th>Description</th><th>Values</th></tr>
			<xsl:for-each select="attribute">
				<tr>
					<td><xsl:value-of select="@name"/></td>
					<td><xsl:value-of select="@type"/></td>
					<td><xsl:value-of select="@description"/></td>
					<td>
						<xsl:for-each select="value">
							<xsl:value-of select="@name"/>
							<xsl:if test="@description != ''"> (<xsl:value-of select="@description"/>)</xsl:if>
							<br/>
						</xsl:for-each>
						<xsl:for-each select="countedValue">
							<xsl:text>counts </xsl:text>
							<xsl:choose>
								<xsl:when test="@attribute"><xsl:value-of select="@attribute"/></xsl:when>
								<xsl:otherwise>any attribute</xsl:otherwise>
							</xsl:choose>
							<xsl:text> = </xsl:text>
							<xsl:value-of select="@value"/>
							<br/>
						</xsl:for-each>
					</td>
				</tr>
			</xsl:for-each>
		</table>

		<h2>Restrictions</h2>
		<table>
			<tr><th>Name</th><th>Type</th><th>Expression</th><th>Active</th></tr>
			<xsl:for-each select="restriction">
				<tr>
					<td><xsl:value-of select="@name"/></td>
					<td><xsl:value-of select="@type"/></td>
					<td><xsl:value-of select="@expression"/></td>
					<td><xsl:value-of select="@isActive"/></td>
				</tr>
			</xsl:for-each>
		</table>

		<h2>Coverage Requirements</h2>
		<xsl:for-each select="coverage-reqs-sets/coverage-reqs-set">
			<h3>
				<xsl:value-of select="@name"/>
				<xsl:if test="@name = ../@defaultCoverageRequirementsSet"> (default)</xsl:if>
			</h3>
			<xsl:if test="@description != ''"><p><xsl:value-of select="@description"/></p></xsl:if>
			<table>
				<tr><th>Attributes</th><th>Coverage Goal</th></tr>
				<xsl:for-each select="coverage-req">
					<tr>
						<td>
							<xsl:for-each select="attribute">
								<xsl:value-of select="@name"/>
								<xsl:if test="position() != last()">, </xsl:if>
							</xsl:for-each>
						</td>
						<td><xsl:value-of select="coverage-goal/@coverage-goal-val"/></td>
					</tr>
				</xsl:for-each>
			</table>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
