/*
 * Makes the inherited putImplClass callable as a static method, mapping a namespace URI and local
 * name to an implementation class name.
 */
package com.elbedex.pknet;

import iaik.xml.crypto.xades.dom.XadesDOMStructure;

class XadesImplRegistrar extends XadesDOMStructure
{
    public final static void putImplementationClass(String namespaceUri, String localName, String implClassName)
    {
        putImplClass(namespaceUri, localName, implClassName);
    }
}
