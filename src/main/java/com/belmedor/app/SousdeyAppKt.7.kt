package com.belmedor.app

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Draws the ticket settings screen: the design and language chips, the toggles,
// the footer field, the preview and the test-print button.
@Composable
private fun TicketPane(model: AppModel) {
    // Read here in composition because LocalContext can't be read inside the coroutine.
    val context = LocalContext.current
    val choice = model.choice
    // Aperçu du ticket, régénéré quand le choix, le nom de la boutique ou la
    // largeur change. Rendu hors thread principal ; null tant que ça charge.
    val preview by produceState<Bitmap?>(
        initialValue = null,
        choice, model.template.shopName, model.template.width
    ) {
        // The render restarts only when choice, shop name or width changes, and each restart
        // cancels the previous one. Changes to other model fields keep the old image until one of
        // these keys changes.
        value = withContext(Dispatchers.Default) {
            renderTicketPreview(context, choice, model)
        }
    }
    // The column scrolls because the switches, field and preview can be taller than the screen.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.Start
    ) {
        // Choix du modèle de ticket.
        Text("Modèle", fontWeight = FontWeight.SemiBold)
        FlowRow(
            horizontalArrangement = Arrangement.Start,
            verticalArrangement = Arrangement.Top,
            maxItemsInEachRow = Int.MAX_VALUE
        ) {
            // Every design gets a chip. Tapping one replaces only the design and keeps every other
            // setting.
            TicketDesign.entries.forEach { d ->
                FilterChip(
                    selected = choice.design == d,
                    onClick = { model.saveChoice(choice.copy(design = d)) },
                    label = { Text(d.label) },
                    modifier = Modifier.padding(end = 4.dp, bottom = 4.dp)
                )
            }
        }
        Spacer(Modifier.height(8.dp))

        // Langue du texte du ticket, limitée à celles de ticketLangs().
        Text("Langue du ticket", fontWeight = FontWeight.SemiBold)
        FlowRow(
            horizontalArrangement = Arrangement.Start,
            verticalArrangement = Arrangement.Top,
            maxItemsInEachRow = Int.MAX_VALUE
        ) {
            // The filter keeps the enum order, not the order of ticketLangs(), which is called
            // once per entry.
            TicketLang.entries.filter { it in ticketLangs() }.forEach { l ->
                FilterChip(
                    selected = choice.lang == l,
                    onClick = { model.saveChoice(choice.copy(lang = l)) },
                    label = { Text(l.label) },
                    modifier = Modifier.padding(end = 4.dp, bottom = 4.dp)
                )
            }
        }
        Spacer(Modifier.height(8.dp))

        // Sections affichées sur le ticket.
        TicketSwitch("Nom de la boutique", choice.showShop) {
            // Every switch saves a whole copy of the choice read at this composition, with only
            // one field changed.
            model.saveChoice(choice.copy(showShop = it))
        }
        TicketSwitch("Date et heure", choice.showDate) {
            model.saveChoice(choice.copy(showDate = it))
        }
        TicketSwitch("Nom du client", choice.showCustomer) {
            model.saveChoice(choice.copy(showCustomer = it))
        }
        TicketSwitch("Commentaire", choice.showComment) {
            model.saveChoice(choice.copy(showComment = it))
        }
        TicketSwitch("Code", choice.showCode) {
            model.saveChoice(choice.copy(showCode = it))
        }
        TicketSwitch("Prix", choice.showPrice) {
            model.saveChoice(choice.copy(showPrice = it))
        }
        TicketSwitch("Téléphone", choice.showPhone) {
            model.saveChoice(choice.copy(showPhone = it))
        }

        // Message final personnalisé, limité à 80 caractères. Vide = remerciement
        // de la langue choisie.
        OutlinedTextField(
            value = choice.footer,
            onValueChange = { model.saveChoice(choice.copy(footer = it.take(80))) },
            label = { Text("Message du bas (vide = ${ticketWords(choice.lang).thanks})") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )
        Spacer(Modifier.height(8.dp))

        // Aperçu, affiché une fois rendu.
        Text("Aperçu", fontWeight = FontWeight.SemiBold)
        // Copied into a local so the null check smart-casts. The delegated property can't be
        // smart-cast.
        val bmp = preview
        if (bmp != null) {
            Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = "Aperçu du ticket",
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.FillWidth
            )
        }
        Spacer(Modifier.height(8.dp))
        // Taps are ignored while model.printing is true, so a second test can't be sent before the
        // first finishes.
        Button(
            onClick = { model.printTemplateTest() },
            enabled = !model.printing,
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (model.printing) "Envoi…" else "Imprimer un test") }

        Spacer(Modifier.height(16.dp))
    }
}
