/*
 * Holds a list of Device values as one data-class payload.
 */
package hu.mitedor.core.repo

import hu.mitedor.core.model.Device

data class DeviceList(val devices: List<Device>)
