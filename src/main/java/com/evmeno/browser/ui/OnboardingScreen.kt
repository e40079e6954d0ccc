/*
 * Draws a five-step onboarding flow in Compose for whatever step the caller passes in, and never
 * keeps the current step itself: every move is reported through onChange, with null meaning the
 * flow was closed. A header shows progress dots and a close icon. A scrollable body fades and
 * slides in whenever the step changes. A footer holds Back, Skip and a primary button. The bodies
 * either show copy or write a setting through browser.data.updateSettings, and the import step
 * runs a document picker whose coroutine reports back through three state setters.
 * AddressBarPicker offers the same top/bottom choice as plain chips.
 */
package com.evmeno.browser.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.evmeno.browser.R
import com.evmeno.browser.core.OnboardingStep
import com.evmeno.browser.web.BrowserController
import kotlinx.coroutines.launch
import java.text.NumberFormat

/**
 * The settings snapshot only decides what the pickers show as selected. The step can change only
 * through onChange, so the caller must recompose with the new step for anything to move.
 */
@Composable fun OnboardingScreen(browser: BrowserController, step: OnboardingStep, onChange:(OnboardingStep?)->Unit) {
    // working uses plain remember, so it resets to false when the activity is recreated. error and
    // imported use rememberSaveable and survive recreation, which keeps the last import message
    // visible.
    val settings=browser.data.settings; val context=LocalContext.current; val scope=rememberCoroutineScope(); var working by remember{mutableStateOf(false)}; var error by rememberSaveable{mutableStateOf<Int?>(null)}; var imported by rememberSaveable{mutableStateOf<Int?>(null)}
    // A null uri means the picker was cancelled and is ignored. The !working guard stops a second
    // import from starting over a running one. Old messages are cleared before launch. The
    // coroutine runs in the composition's scope, so it is cancelled if this screen leaves
    // composition.
    val launcher=rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()){uri->if(uri!=null&&!working){working=true;error=null;imported=null;scope.launch{importBookmarks(browser,context,uri,{imported=it},{error=it},{working=it})}}}
    // The when is used as a value over the enum, so adding an OnboardingStep entry does not
    // compile until it gets a title here and a body below.
    val title=when(step){OnboardingStep.WELCOME->R.string.onboarding_welcome;OnboardingStep.LAYOUT->R.string.onboarding_layout;OnboardingStep.IMPORT->R.string.onboarding_import;OnboardingStep.DEFAULT_BROWSER->R.string.onboarding_default;OnboardingStep.FINISH->R.string.onboarding_finish}
    // Counts are formatted with the first configured locale, so the digits in the progress and
    // import texts follow the user's locale.
    val numberFormat=NumberFormat.getIntegerInstance(context.resources.configuration.locales[0])
    // The inner column is capped at 560dp, and weight(1f) fills the height above the footer.
    // Keying the scroll state on step gives each step a fresh state, so every step, including one
    // returned to, opens scrolled to the top.
    Column(Modifier.fillMaxSize().background(StartStyle.background(true)),horizontalAlignment=Alignment.CenterHorizontally){Column(Modifier.widthIn(max=560.dp).fillMaxWidth().weight(1f).verticalScroll(key(step){rememberScrollState()}),horizontalAlignment=Alignment.Start){
        // For the entry at ordinal 1, the progress text gets 2 and 5. The current dot is drawn as
        // a 24dp pill and the others as 7dp circles. The row exposes only that text to
        // accessibility, and the close icon ends the flow with null.
        Row(Modifier.fillMaxWidth().padding(start=24.dp,top=8.dp,end=12.dp),verticalAlignment=Alignment.CenterVertically){val progress=stringResource(R.string.onboarding_progress,numberFormat.format(step.ordinal+1),numberFormat.format(OnboardingStep.entries.size));Row(Modifier.weight(1f).semantics{contentDescription=progress},horizontalArrangement=Arrangement.spacedBy(6.dp),verticalAlignment=Alignment.Top){OnboardingStep.entries.forEach{dot->val current=dot==step;Spacer(Modifier.size(if(current)24.dp else 7.dp,7.dp).background(if(current)MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,CircleShape))}};ToolIcon(Icons.Default.Close,R.string.common_close,onClick={onChange(null)})}
        // Both calls are keyed on step, so each change creates a new Animatable at 0 and restarts
        // a 220ms animation to 1.
        val reveal=remember(step){Animatable(0f)};LaunchedEffect(step){reveal.animateTo(1f,tween(220))}
        // Reading reveal.value inside graphicsLayer moves the animation into the draw phase, so
        // each frame does not recompose the content. Alpha goes from 0 to 1 while the body rises
        // 6dp into place.
        Column(Modifier.padding(StartStyle.section).graphicsLayer{alpha=reveal.value;translationY=(1f-reveal.value)*6.dp.toPx()},verticalArrangement=Arrangement.spacedBy(StartStyle.section),horizontalAlignment=Alignment.Start){
            if(step==OnboardingStep.WELCOME)WelcomeHero()
            // Heading semantics let screen-reader users jump straight to the step title.
            Text(stringResource(title),Modifier.semantics{heading()},style=StartStyle.title)
            when(step){
            OnboardingStep.WELCOME->Text(stringResource(R.string.onboarding_promise))
            // The copy starts from browser.data.settings read at click time, not from the snapshot
            // settings, so other settings changed meanwhile are kept.
            OnboardingStep.LAYOUT->AddressPreviewCards(settings.addressBarTop){browser.data.updateSettings(browser.data.settings.copy(addressBarTop=it))}
            // launch is wrapped because it can throw when no activity handles OpenDocument, and
            // that case shows the failure string instead. The octet-stream type lets through
            // exports without an HTML type. The status text prefers working, then error, then the
            // count, and the polite live region announces each change.
            OnboardingStep.IMPORT->{Text(stringResource(R.string.onboarding_import_chrome));OutlinedButton({runCatching{launcher.launch(arrayOf("text/html","application/xhtml+xml","application/octet-stream"))}.onFailure{error=R.string.bookmarks_import_failed}},enabled=!working){Text("Import")};(if(working)stringResource(R.string.onboarding_import_working)else error?.let{stringResource(it)}?:imported?.let{stringResource(R.string.onboarding_import_bookmark_count,numberFormat.format(it))})?.let{Text(it,Modifier.semantics{liveRegion=LiveRegionMode.Polite},color=MaterialTheme.colorScheme.onSurfaceVariant)}}
            OnboardingStep.DEFAULT_BROWSER->{Text(stringResource(R.string.onboarding_default_detail));OutlinedButton({browser.setAsDefault()}){Text("Set as default")}}
            // As with the layout step, the copy starts from current settings rather than from the snapshot.
            OnboardingStep.FINISH->OutlinedCard{SearchEnginePicker(settings.searchEngine){browser.data.updateSettings(browser.data.settings.copy(searchEngine=it))}}}}}
        // The divider and footer sit outside the scrolling column, so the buttons stay visible on
        // long steps.
        HorizontalDivider()
        // Back is left out on WELCOME. Skip and the primary button send the same step.advance()
        // result and differ only in label. Keying on step rebuilds the buttons for each step.
        key(step){FlowRow(Modifier.widthIn(max=560.dp).fillMaxWidth().padding(horizontal=16.dp,vertical=8.dp),horizontalArrangement=Arrangement.spacedBy(6.dp,Alignment.End)){if(step!=OnboardingStep.WELCOME)TextButton({onChange(step.back())}){Text("Back")};TextButton({onChange(step.advance())}){Text("Skip")};Button({onChange(step.advance())}){OnboardingButtonLabel(step)}}}}
}

/**
 * Each chip's selected state is derived from top alone. Tapping the chip that is already selected
 * still calls onSelect with the same value.
 */
@Composable fun AddressBarPicker(top:Boolean, onSelect:(Boolean)->Unit){Column(Modifier,Arrangement.spacedBy(4.dp),Alignment.Start){Text(stringResource(R.string.address_bar_position),style=MaterialTheme.typography.titleMedium);FlowRow(horizontalArrangement=Arrangement.spacedBy(8.dp)){FilterChip(top,{onSelect(true)},{Text("Top")});FilterChip(!top,{onSelect(false)},{Text("Bottom")})}}}

/**
 * reveal is not keyed, so the animation plays once each time WELCOME enters composition. The logo
 * rises 8dp and scales from 0.94 to 1.0, with scaleY copying scaleX. Two rings of 116dp and 154dp
 * are centered behind it.
 */
@Composable private fun WelcomeHero(){val colors=MaterialTheme.colorScheme;val reveal=remember{Animatable(0f)};LaunchedEffect(Unit){reveal.animateTo(1f,tween(650))};Box(Modifier.fillMaxWidth().height(168.dp).clip(StartStyle.card).background(Brush.linearGradient(listOf(colors.surfaceVariant,colors.surface))),contentAlignment=Alignment.Center){listOf(116.dp,154.dp).forEach{Spacer(Modifier.size(it).border(1.dp,colors.outlineVariant,CircleShape))};Image(painterResource(R.drawable.hop_launcher),null,Modifier.size(80.dp).graphicsLayer{translationY=(1f-reveal.value)*8.dp.toPx();scaleX=.94f+reveal.value*.06f;scaleY=scaleX})}}

/**
 * card(value, modifier) is selected when top == value, so exactly one of the two cards is
 * selected. It draws a miniature phone whose primary bar sits at the top for true and at the
 * bottom for false. It carries a RadioButton role and a check icon when selected.
 */
@Composable private fun AddressPreviewCards(top:Boolean,onSelect:(Boolean)->Unit){val colors=MaterialTheme.colorScheme;val card:@Composable (Boolean,Modifier)->Unit={value,modifier->val selected=top==value;Column(modifier.clip(StartStyle.tile).selectable(selected,onClick={onSelect(value)},role=Role.RadioButton).background(if(selected)colors.surfaceVariant else colors.surface).border(if(selected)2.dp else 1.dp,if(selected)colors.primary else colors.outlineVariant,StartStyle.tile).padding(StartStyle.inset),Arrangement.spacedBy(StartStyle.small)){Box(Modifier.fillMaxWidth().height(72.dp),contentAlignment=Alignment.Center){Box(Modifier.size(36.dp,58.dp).background(colors.surface,RoundedCornerShape(7.dp)).border(1.dp,colors.outline,RoundedCornerShape(7.dp)).padding(4.dp),contentAlignment=Alignment.TopStart){Spacer(Modifier.align(if(value)Alignment.TopCenter else Alignment.BottomCenter).fillMaxWidth().height(5.dp).background(colors.primary,CircleShape));Column(Modifier.align(Alignment.Center),Arrangement.spacedBy(3.dp)){Spacer(Modifier.size(20.dp,3.dp).background(colors.outlineVariant,CircleShape));Spacer(Modifier.size(12.dp,3.dp).background(colors.outlineVariant,CircleShape))}}};Row(verticalAlignment=Alignment.CenterVertically){Text(stringResource(if(value)R.string.onboarding_top else R.string.onboarding_bottom),Modifier.weight(1f),style=StartStyle.caption);if(selected)Icon(Icons.Default.Check,null,Modifier.size(18.dp),colors.primary)}}}
    // Above a font scale of 1.45 the cards are stacked at full width so their captions still fit.
    // Otherwise they share one row with equal weights. selectableGroup lets accessibility services
    // treat the pair as one radio group.
    Column(Modifier,Arrangement.spacedBy(StartStyle.small),Alignment.Start){Text(stringResource(R.string.address_bar_position),style=MaterialTheme.typography.titleMedium);if(LocalDensity.current.fontScale>1.45f)Column(Modifier.selectableGroup(),Arrangement.spacedBy(StartStyle.small),Alignment.Start){card(true,Modifier.fillMaxWidth());card(false,Modifier.fillMaxWidth())}else Row(Modifier.selectableGroup(),Arrangement.spacedBy(StartStyle.small),Alignment.Top){card(true,Modifier.weight(1f));card(false,Modifier.weight(1f))}}}
