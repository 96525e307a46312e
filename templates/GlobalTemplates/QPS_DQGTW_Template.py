# Global template, run once a generation: the DQGTW gateway of the instances file gives the
# front-end information, the LTIM timing and the sections of the DQAmx deploy-unit instance file.
from research.ch.cern.unicos.plugins.qps import FESAGenerator

plugin = FESAGenerator.getPluginManager()
gateway = plugin.getUnicosProject().getElementsByTagName("DQGTW").item(0)
field = gateway.getAttribute
plugin.setFESAInfo(field("FrontEnd"), field("Mezzanine"), field("Bus"), field("Name"), field("DUVersion"),
                   field("FESAVersion"), field("DQAmxMajor"), field("DQAmxMinor"), field("DQAmxTiny"))
host, bus, mezz, gd, duVersion, fesaVersion, major, minor, tiny, buses, accelerator = plugin.getFESAInfo()

plugin.setDQGTWTiming("FESA-LTIM", """<?xml version="1.0" encoding="UTF-8"?>
<LTIM-device-data host="%s" accelerator="%s">
    <device name="%s-LTIM" mezzanine="%s" bus="%s"/>
</LTIM-device-data>""" % (host, accelerator, gd, mezz, bus))

sections = [
    ("header", '<?xml version="1.0" encoding="UTF-8"?>\n<deploy-unit host="%s" bus="%s">' % (host, bus)),
    ("information", """    <information>
        <deploy-unit-version>%s</deploy-unit-version>
        <fesa-version>%s</fesa-version>
        <accelerator>%s</accelerator>
    </information>""" % (duVersion, fesaVersion, accelerator)),
    ("prio-management-start", "    <prio-management>"),
    ("prio-management-end", "    </prio-management>"),
    ("classes-start", "    <classes>"),
    ("DQAmx-start", '        <DQAmx major="%s" minor="%s" tiny="%s">' % (major, minor, tiny)),
    ("event-mapping", '            <event-mapping event="LTIM" source="%s-LTIM"/>' % gd),
    ("global-instance", '            <global-instance name="%s" mezzanine="%s" buses="%s"/>' % (gd, mezz, buses)),
    ("DQAmx-end", "        </DQAmx>"),
    ("classes-end", "    </classes>"),
    ("footer", "</deploy-unit>"),
]
for name, xml in sections:
    plugin.setFESA_DU(name, xml)
plugin.insertPrioManagement('        <worldfip-bus name="%s" priority="%s"/>' % (bus, field("Priority")))
