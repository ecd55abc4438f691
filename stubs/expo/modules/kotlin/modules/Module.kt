// Stand-in for Expo's module API: a module's definition (its name and functions) and, for the
// host's part, a call by name as the JS side makes it.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun call(name: String, vararg args: Any?): Any? = definition().functions.getValue(name)(args)
}

class ModuleDefinitionData(val name: String, val functions: Map<String, (Array<out Any?>) -> Any?>)

class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = LinkedHashMap<String, (Array<out Any?>) -> Any?>()

  fun Name(name: String) { this.name = name }

  fun Function(name: String, body: (Array<out Any?>) -> Any?) { functions[name] = body }

  fun build() = ModuleDefinitionData(name, functions)
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
