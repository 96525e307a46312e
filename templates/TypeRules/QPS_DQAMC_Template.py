# Device type template, run once per DQAMC instance: given instance, plugin and params.
mezz, accelerator = params
name = instance.getAttribute("Name")
plugin.insertFESA_DU('            <device-instance name="%s" address="%s" mezzanine="%s" accelerator="%s"/>'
                     % (name, instance.getAttribute("Address"), mezz, accelerator))
if plugin.getGenDeviceSpecificInterface():
    plugin.insertInterfaceFESA_DU("DQAMC", '            <device name="%s"/>' % name)
