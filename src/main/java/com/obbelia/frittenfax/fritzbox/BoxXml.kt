package com.obbelia.frittenfax.fritzbox

import org.w3c.dom.Element
import org.xml.sax.InputSource
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory

/** Liest XML der Box als DOM, ohne externe Entitäten nachzuladen. */
internal fun parseBoxXml(xml: String): Element {
    val factory = DocumentBuilderFactory.newInstance().apply {
        isExpandEntityReferences = false
        isNamespaceAware = false
    }
    return factory.newDocumentBuilder().parse(InputSource(StringReader(xml))).documentElement
}

/** Die Kind-Elemente namens [name] (nur direkte Kinder). */
internal fun Element.children(name: String): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }
        .filterIsInstance<Element>().filter { it.tagName == name }

/** Text des ersten direkten Kind-Elements [name], getrimmt; "" wenn es fehlt. */
internal fun Element.text(name: String): String =
    children(name).firstOrNull()?.textContent?.trim().orEmpty()
